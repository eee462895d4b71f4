/*
 * Confirms a device registration, filling a localized message with the device's name and serial
 * number and sending the single Continue button to onContinue; back is intercepted only when
 * onBack is given.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

@Composable
fun DeviceRegistrationSuccessScreen(
    name: String ="",
    serialNumber: String ="",
    note: String ="",
    onContinue: () -> Unit,
    onBack: (() -> Unit)? = null  // Optional back handler
) {
    // Register BackHandler if onBack is provided
    onBack?.let {
        BackHandler(onBack = it)
    }

    // Empty name or serial falls back to a placeholder string, so name "" with serial "123" shows
    // the model placeholder beside 123.
    SingleButtonInformationScreen(
        title = stringResource(R.string.sr_lbl_device_registered_successfully),
        infoMessage = stringResource(
            R.string.sr_lbl_device_registered_successfully_message,
            name.ifEmpty { stringResource(R.string.sr_lbl_disclaimer_model) },
            serialNumber.ifEmpty { stringResource(R.string.sr_lbl_disclaimer_sn) }
        ),
        primaryButtonText = stringResource(R.string.sr_btn_continue),
        subtitle = note,
        onPrimaryButtonClick = onContinue
    )
}
