/*
 * Shows the multiple-keypads result inside MainTheme using the shared error layout. Unlike the
 * sibling screens, the title comes from a string resource rather than a parameter. The message,
 * primary label and callbacks come from the caller.
 */
package com.brabefen.luna.keypads.keypadScanSetup.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.ErrorScreen
import com.pelnetro.design.theme.MainTheme

@Composable
fun MultipleKeypadsScannedScreen(
    primaryButtonText: String,
    onPrimaryButton: () -> Unit,
    onTertiaryButton: () -> Unit,
    onCloseIcon: () -> Unit,
    message: String
) {
    MainTheme{
        ErrorScreen(
            title = stringResource(R.string.multiple_keypads_found_title),
            primaryButtonText = primaryButtonText,
            tertiaryButtonText = stringResource(R.string.cancel_button_label),
            message = message,
            onPrimaryButton = onPrimaryButton,
            onTertiaryButton = onTertiaryButton,
            onCloseIcon = onCloseIcon,
        )
        // Sits inside MainTheme along with the error layout, and its onBack lambda does nothing.
        BackHandler(onBack = { /*no-op*/ })
    }
}
