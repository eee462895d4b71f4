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

/**
 * Error screen whose text and buttons depend on which activation error occurred.
 */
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
        contentDescription = when (activatingSubscriptionError) {
            // Only the renewable error has its own message; every other error shares the
            // activation message.
            ActivatingSubscriptionError.ActivatingSubscriptionRenewableError -> stringResource(R.string.payment_renewal_change_error)
            else -> stringResource(R.string.payment_error_activation)
        },
        showActivateV2Error = activatingSubscriptionError == ActivatingSubscriptionError.ActivatingSubscriptionTroubleError,
        showCloseButton = false,
        showRenewableError = activatingSubscriptionError == ActivatingSubscriptionError.ActivatingSubscriptionRenewableError,
        renewableErrorButtonText = stringResource(R.string.button_close),
        primaryButtonText = stringResource(R.string.button_back),
        primaryButtonClicked = onClose,
        activateV2ErrorButtonClicked = onTryAgain,
        renewableErrorButtonClicked = onGetHelp
    )
    // Swallow back presses; the screen is left through its buttons only
    BackHandler(enabled = true) {}
}
