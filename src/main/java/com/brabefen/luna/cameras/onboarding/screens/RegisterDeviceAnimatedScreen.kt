/*
 * Renders a stateless registration prompt by passing fixed string resources and the caller's two
 * callbacks to a shared single-button information screen.
 */
package com.brabefen.luna.cameras.onboarding.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

/** Asks to register the device [deviceName] names to the user's account; closing asks to quit. */
@Composable
internal fun RegisterDeviceAnimatedScreen(
    deviceName: String,
    onConfirm: () -> Unit,
    onQuit: () -> Unit,
) {
    // The close icon is turned on so onQuit can fire, and deviceName is passed as a format
    // argument of the instruction string.
    SingleButtonInformationScreen(
        title = stringResource(R.string.device_registration),
        infoMessage = stringResource(R.string.device_intro_registration_instructions, deviceName),
        primaryButtonText = stringResource(R.string.device_intro_accept_and_register),
        showCloseIcon = true,
        onCloseClick = onQuit,
        onPrimaryButtonClick = onConfirm,
    )
}
