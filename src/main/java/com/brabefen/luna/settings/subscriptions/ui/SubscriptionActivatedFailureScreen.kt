/*
 * Shows the shared error screen when activating a subscription fails. It always offers a close
 * button and adds a try-again button only for the renewable activation error. The error value only
 * decides whether that button is visible; the screen keeps no state and passes each button tap to
 * the callback it was given.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.settings.subscriptions.vm.ActivatingSubscriptionError
import com.brabefen.luna.ui.common.ErrorScreen

@Composable
fun SubscriptionActivatedFailureScreen(
    activatingSubscriptionError: ActivatingSubscriptionError,
    onTryAgain: () -> Unit,
    onGetHelp: () -> Unit,
    onClose: () -> Unit,
) {
    ErrorScreen(
        modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
        title = stringResource(R.string.error),
        showCloseButton = false,
        showPrimaryButton = activatingSubscriptionError == ActivatingSubscriptionError.ActivatingSubscriptionRenewableError,
        showTertiaryButton = true,
        tertiaryButtonText = stringResource(R.string.button_close),
        primaryButtonText = stringResource(R.string.try_again),
        onPrimaryButtonClick = onTryAgain,
        onTertiaryButton = onClose
    )
    // Swallow back presses; the screen is left through its buttons only
    BackHandler(enabled = true) {}
}
