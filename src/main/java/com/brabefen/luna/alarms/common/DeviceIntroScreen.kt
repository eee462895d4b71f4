/*
 * Shows the intro step for adding an alarm hub or device, and builds the description text for that
 * step from a serial number. DeviceIntroScreen keeps one remembered flag for the quit dialog. The
 * top-bar back action and the system back action both set that flag. The dialog that appears
 * depends on the serial number, and confirming it ends setup through onDismissSetup.
 * getDeviceIntroText checks device categories in a fixed order and formats the matching message
 * with the serial number.
 */
package com.brabefen.luna.alarms.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.alarms.devices.QuitDeviceSetUpConfirmationDialog
import com.brabefen.luna.alarms.hub_setup.QuitHubSetUpConfirmationDialog
import com.brabefen.luna.ui.common.DynamicButtonInformationScreen
import com.brabefen.luna.ui.common.InfoMessageStyle
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil

@Composable
fun DeviceIntroScreen(
    productImageUrl: String,
    title: String,
    deviceType: String,
    deviceIntroDescription: String,
    subtitle: String? = stringResource(id = R.string.msg_add_device_open_setting_instructions),
    onPrimaryButtonClicked: () -> Unit,
    onDismissSetup: () -> Unit,
    serialNumber: String,
    onSecondaryButtonClicked: (() -> Unit)? = null,
) {
    // remember keeps the flag across recompositions. Without it, each recomposition would reset
    // the flag to false and the dialog could never stay open.
    val isQuitDialogVisible =
        remember { mutableStateOf(false) }

    if (isQuitDialogVisible.value)
        // Hub serial numbers get the hub quit dialog, and every other serial number gets the
        // generic device dialog.
        if (with(SerialNumberCollectorUtil) { serialNumber.isAlarmHub }) {
            // Confirming hides the dialog first and then hands control back through
            // onDismissSetup. Dismissing only hides the dialog and leaves setup where it was.
            QuitHubSetUpConfirmationDialog(
                onDismissClicked = { isQuitDialogVisible.value = false },
                onConfirmClicked = {
                    isQuitDialogVisible.value = false
                    onDismissSetup()
                }

            )
        } else {
            QuitDeviceSetUpConfirmationDialog(
                onDismissClicked = { isQuitDialogVisible.value = false },
                onConfirmClicked = {
                    isQuitDialogVisible.value = false
                    onDismissSetup()
                }
            )
        }

    // The secondary button and its label exist only when the caller passes a handler. Otherwise
    // the label is null.
    val showSecondaryButton = onSecondaryButtonClicked != null
    val secondaryButtonText =
        if (showSecondaryButton) stringResource(id = R.string.btn_already_added) else null
    // This gives the screen a callable lambda even when the secondary button is hidden.
    val secondaryButtonClicked = onSecondaryButtonClicked ?: {}

    // The heading shown on the screen is deviceType.
    DynamicButtonInformationScreen(
        title = deviceType,
        infoMessage = deviceIntroDescription,
        onPrimaryButtonClick = onPrimaryButtonClicked,
        primaryButtonText = stringResource(id = R.string.continue_button),
        showSecondaryButton = showSecondaryButton,
        secondaryButtonText = secondaryButtonText,
        onSecondaryButtonClick = secondaryButtonClicked,
        subtitle = subtitle,
        imageUrl = productImageUrl,
        infoMessageStyle = InfoMessageStyle.HEADER_SMALL,
        onNavigateBack = {
            isQuitDialogVisible.value = true
        }
    )

    // The system back action sets the same flag as onNavigateBack, so both back paths lead to the
    // quit confirmation.
    BackHandler {
        isQuitDialogVisible.value = true
    }
}

@Composable
fun getDeviceIntroText(serialNumber: String): String = when {
    with(SerialNumberCollectorUtil) { serialNumber.isAlarmHub } -> stringResource(
        id = R.string.msg_alarm_hub_info,
        serialNumber
    )

    with(SerialNumberCollectorUtil) { serialNumber.isKeypad } -> stringResource(
        id = R.string.msg_keypad_info,
        serialNumber
    )

    with(SerialNumberCollectorUtil) { serialNumber.isIndoorContact } -> stringResource(
        id = R.string.msg_indoor_entry_sensor_info,
        serialNumber
    )

    with(SerialNumberCollectorUtil) { serialNumber.isOutdoorContact } -> stringResource(
        id = R.string.msg_outdoor_entry_sensor_info,
        serialNumber
    )

    with(SerialNumberCollectorUtil) { serialNumber.isShockSensor } -> stringResource(
        id = R.string.msg_shock_and_glass_sensor_info,
        serialNumber
    )

    with(SerialNumberCollectorUtil) { serialNumber.isKeyfob } -> stringResource(
        id = R.string.msg_key_fob_and_panic_button_info,
        serialNumber
    )

    with(SerialNumberCollectorUtil) { serialNumber.isIndoorMotionSensor } -> stringResource(
        id = R.string.msg_indoor_motion_info,
        serialNumber
    )

    with(SerialNumberCollectorUtil) { serialNumber.isOutdoorMotionSensor } -> stringResource(
        id = R.string.msg_outdoor_motion_info,
        serialNumber
    )

    with(SerialNumberCollectorUtil) { serialNumber.isIndoorSiren } -> stringResource(
        id = R.string.msg_siren_info,
        serialNumber
    )

    with(SerialNumberCollectorUtil) { serialNumber.isOutdoorSiren } -> stringResource(
        id = R.string.msg_outdoor_siren_info,
        serialNumber
    )

    // Panic buttons reuse the key fob message.
    with(SerialNumberCollectorUtil) { serialNumber.isPanicButton } -> stringResource(
        id = R.string.msg_key_fob_and_panic_button_info,
        serialNumber
    )

    with(SerialNumberCollectorUtil) { serialNumber.isSmokeSensor } -> stringResource(
        id = R.string.msg_smoke_and_carbon_sensor_info,
        serialNumber
    )

    else -> ""
}
