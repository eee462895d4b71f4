/*
 * Shows the no-keypads-found result with the shared error layout. It passes on the caller's title,
 * message, primary label and three callbacks, and supplies only the cancel label for the tertiary
 * button.
 */
package com.brabefen.luna.keypads.keypadScanSetup.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.ErrorScreen

@Composable
fun NoKeypadsScannedScreen(
    title: String,
    primaryButtonText: String,
    onPrimaryButton: () -> Unit,
    onTertiaryButton: () -> Unit,
    onCloseIcon: () -> Unit,
    message: String
) {

    ErrorScreen(
        title = title,
        primaryButtonText = primaryButtonText,
        tertiaryButtonText = stringResource(R.string.cancel_button_label),
        message = message,
        onPrimaryButton = onPrimaryButton,
        onTertiaryButton = onTertiaryButton,
        onCloseIcon = onCloseIcon,
    )
    // onBack is an empty lambda, as on the other result screens.
    BackHandler(onBack = { /*no-op*/ })
}
