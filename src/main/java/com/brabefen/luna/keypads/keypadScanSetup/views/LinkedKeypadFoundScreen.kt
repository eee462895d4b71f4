/*
 * Shows the linked-keypad result through the shared error layout, passing on the caller's title,
 * message, primary label and all three callbacks. Only the tertiary label is looked up here, from
 * a numeric resource id.
 */
package com.brabefen.luna.keypads.keypadScanSetup.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.ErrorScreen

@Composable
fun LinkedKeypadFoundScreen(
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
        tertiaryButtonText = stringResource(2132084958),
        message = message,
        onPrimaryButton = onPrimaryButton,
        onTertiaryButton = onTertiaryButton,
        onCloseIcon = onCloseIcon,
    )
    // Back presses are handed a lambda that does nothing.
    BackHandler(onBack = { /*no-op*/ })
}
