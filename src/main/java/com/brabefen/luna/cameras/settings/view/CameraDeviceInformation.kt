/*
 * Renders a camera's settings information section as one vertical column: a header, model and
 * serial rows, a firmware row, a location row, an optional battery row and two guide links. Every
 * row action is passed up to the caller's callbacks, except the firmware row. That row either
 * opens a local restriction dialog or calls onFirmwareClicked, depending on a remembered
 * low-battery flag and whether an update is pending. The dialog's visibility is local remembered
 * state, cleared by its confirm button. The battery row appears only for the two Eagle camera
 * types when a charge level is reported.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.cameras.components.CameraDisplayOptions
import com.brabefen.luna.cameras.components.getBatteryIcon
import com.brabefen.luna.model.doorbell.Doorbell
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun CameraDeviceInformation(
    modifier: Modifier = Modifier,
    camera: Doorbell,
    onFirmwareClicked: (Boolean) -> Unit,
    onDeviceLocationClicked: () -> Unit,
    onInstallationGuideClicked: () -> Unit,
    onTroubleshootClicked: () -> Unit,
    hasFirmwareUpdate: Boolean
) {
    // Null when telemetry or its charge level is missing; a null value hides the battery row and
    // rules out the low-battery case.
    val batterySoc = camera.telemetry?.batterySoc
    val isEagle = camera.cameraType == Doorbell.CameraType.EagleDoorbell ||
        camera.cameraType == Doorbell.CameraType.EagleOutdoor
    // Captured once: an Eagle device whose battery was at or below 20% when first shown
    val isLowBattery by remember {
        // remember has no keys, so a later camera or telemetry change does not recompute this. For
        // example, a charge of 20 at first composition keeps it true even if the charge later
        // reads 50.
        mutableStateOf(isEagle && batterySoc != null && batterySoc <= 20)
    }
    // Destructured into a value and a setter; it starts false, so no dialog shows until the
    // firmware row is tapped.
    val (showFirmwareRestrictionAlert, setShowFirmwareRestrictionAlert) = remember { mutableStateOf(false) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // The dialog stays up until its confirm action resets the flag; onFirmwareClicked is not
        // called on that path.
        if (showFirmwareRestrictionAlert) {
            PelneTroAlertDialog(
                title = stringResource(R.string.firmware_update_dialog_title),
                message = stringResource(R.string.firmware_update_dialog_message_info),
                confirmText = stringResource(R.string.ok),
                onConfirm = { setShowFirmwareRestrictionAlert(false) }
            )
        }

        PelneTroSectionHeader(
            text = stringResource(R.string.header_camera_info)
        )
        PelneTroCompactItem(
            title = stringResource(R.string.settings_camera_info_model),
            subtitle = camera.modelNumber
        )

        PelneTroCompactItem(
            title = stringResource(R.string.settings_camera_info_serial),
            subtitle = camera.serial
        )

        PelneTroListItem(
            title = stringResource(R.string.settings_camera_info_firmware),
            subtitle = camera.firmwareVersion?.split("-")?.firstOrNull(),
            trailingSubtitle = if (hasFirmwareUpdate) {
                stringResource(R.string.feed_firmware_update_available)
            } else {
                null
            },
            onClick = {
                if (isLowBattery && hasFirmwareUpdate) {
                    // Show a dialog for battery less than 20% for eagle devices
                    setShowFirmwareRestrictionAlert(true)
                } else {
                    // Reached when no update is pending or the remembered flag is false; the
                    // caller learns which case applies through the Boolean.
                    onFirmwareClicked(hasFirmwareUpdate)
                }
            }
        )

        PelneTroListItem(
            title = stringResource(R.string.settings_camera_info_location),
            subtitle = camera.locationName ?: stringResource(R.string.settings_camera_info_location_empty),
            onClick = onDeviceLocationClicked
        )

        if (isEagle && batterySoc != null) {
            // Counts as charging only while not full and without an error. For example, charging
            // true, full false and error false gives true; missing telemetry gives false.
            val charging = camera.telemetry?.let {
                it.charging && !it.chargingFull && !it.chargeError
            } ?: false
            val chargingFull = camera.telemetry?.chargingFull ?: false
            val chargeError = camera.telemetry?.chargeError ?: false

            PelneTroCompactItem(
                title = stringResource(R.string.battery),
                subtitle = if (chargingFull && !chargeError) {
                    stringResource(R.string.charging)
                } else {
                    "${batterySoc}%"
                },
                iconId = getBatteryIcon(
                    CameraDisplayOptions.BatteryLevel.from(batterySoc),
                    charging,
                    false
                )?.resId,
                iconColor = MainTheme.colors.contentSecondary
            )
        }

        // Separates the device details from the two guide links below.
        PelneTroVerticalSpacer28()
        PelneTroCompactItem(
            title = stringResource(R.string.camera_installation_guide_menu_item),
            onClick = onInstallationGuideClicked
        )
        PelneTroCompactItem(
            title = stringResource(R.string.camera_troubleshooting_guide_menu_item),
            iconId = Icons.SQUARE_ARROW_UP.resId,
            onClick = onTroubleshootClicked
        )
    }
}
