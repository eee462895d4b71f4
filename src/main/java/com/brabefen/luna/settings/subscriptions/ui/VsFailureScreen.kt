/*
 * Shows a full-screen trade-in error whose primary button retries the request and whose other
 * button closes the screen, while system back presses are swallowed.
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
import com.brabefen.luna.ui.common.ErrorScreen

/**
 * Holds no state and passes both callbacks straight to the error screen.
 */
@Composable
fun VsFailureScreen(
    onTryAgain: () -> Unit,
    closeScreen: () -> Unit
) {
    // Pads by the system bar insets so content stays clear of the status and navigation bars.
    ErrorScreen(
        modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
        title = stringResource(R.string.trade_in_error_title),
        message = stringResource(R.string.trade_in_error_message),
        showBackButton = true,
        showPrimaryButton = true,
        isLoading = false,
        showSecondaryButton = false,
        buttonText = stringResource(R.string.cancel),
        onButtonClick = closeScreen,
        onPrimaryButtonClick = onTryAgain,
    )
    // The empty handler consumes system back presses, so back does nothing while this screen is
    // composed.
    BackHandler {
        // NO-OP
    }
}
