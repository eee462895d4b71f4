/*
 * Renders the utilities section of a doorbell's settings: a Wi-Fi row showing the network name, an
 * install-chime link for one camera type, and restart and remove rows. The caller supplies the
 * Wi-Fi, restart and remove click actions, while the chime row opens web content itself.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.cameras.cms.WebContentType
import com.brabefen.luna.cameras.cms.launchWebView
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.wifi.setup.status.signal.CameraWifiSignalStatus
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.composables.listItem.PelneTroListItem

@Composable
internal fun CameraUtilities(
    camera: Doorbell,
    onRemoveDeviceClicked: () -> Unit,
    onRestartDeviceClicked: () -> Unit,
    onWifiConnectionClicked: () -> Unit
) {
    val context = LocalContext.current
    val type = camera.cameraType
    // Offline is detected by an exact string match on the status, so any other status value counts
    // as online.
    val isOffline = camera.status == "doorbell_offline"

    PelneTroSectionHeader(text = stringResource(id = R.string.settings_utilities_title))
    PelneTroListItem(
        text = stringResource(id = R.string.settings_wifi_connection),
        secondaryText = if (isOffline) {
            // When the doorbell is offline, the row shows an unknown value instead of a network
            // name from telemetry.
            stringResource(id = R.string.utilities_ui_state_label_unknown_value)
        } else {
            val ssId = camera.telemetry?.ssId
            val noInformation = stringResource(id = R.string.no_information)
            // Missing telemetry, a null SSID and a blank SSID such as "  " all show the
            // no-information text.
            if (ssId.isNullOrBlank()) {
                noInformation
            } else {
                ssId
            }
        },
        onClick = onWifiConnectionClicked
    )

    if (type == Doorbell.CameraType.EagleDoorbell) {
        PelneTroCompactItem(
            text = stringResource(id = R.string.doorbell_install_chime_title),
            onClick = { context.launchWebView(type, WebContentType.InstallChime) },
        )
    }

    PelneTroCompactItem(
        text = stringResource(id = R.string.settings_restart_device),
        onClick = onRestartDeviceClicked
    )
    PelneTroCompactItem(
        text = stringResource(id = R.string.settings_remove_device),
        onClick = onRemoveDeviceClicked
    )
}

internal fun Doorbell.getSignalStrength(): CameraWifiSignalStatus {
    // Missing telemetry or a missing signal value becomes 0 before it is wrapped in the status.
    val signalStrength = telemetry?.wifiSignal ?: 0
    return CameraWifiSignalStatus(signalStrength)
}
