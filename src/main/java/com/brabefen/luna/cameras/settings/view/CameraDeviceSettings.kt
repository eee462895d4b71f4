/*
 * Renders the device section of a camera's settings screen as a vertical list of rows built from
 * an `EagleSettings` snapshot. `CameraDeviceSettings` wires two view-model setters into the
 * `Boolean` callbacks and passes everything else through to `Content`. `Content` decides which
 * rows appear from nullable setting fields, the camera type and a feature flag. Row taps only
 * invoke the supplied lambdas; the displayed values change only when the caller recomposes with
 * new settings.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.brabefen.luna.model.doorbell.settings.getLevelStringResourceId
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem

@Composable
fun CameraDeviceSettings(
    modifier: Modifier,
    currentSettings: EagleSettings,
    viewModel: CameraSettingsViewModel,
    onImageBrightnessClicked: () -> Unit,
    onStatusLedClicked: () -> Unit,
    onSpeakerVolumeClicked: () -> Unit,
    onSchedulesClicked: () -> Unit,
    onArrivingLeavingClicked: () -> Unit,
    cameraType: Doorbell.CameraType,
    schedulesSummary: String? = null,
    arrivingLeavingSummary: String? = null
) {
    // Only the enable and solar callbacks come from the view model; the click handlers and
    // summaries are forwarded unchanged, so `Content` itself needs nothing but values and lambdas.
    Content(
        modifier = modifier,
        currentSettings = currentSettings,
        onEnabledChanged = viewModel::setEnableCamera,
        onStatusLedClicked = onStatusLedClicked,
        onImageBrightnessClicked = onImageBrightnessClicked,
        onSpeakerVolumeClicked = onSpeakerVolumeClicked,
        onSolarPanelChanged = viewModel::setSolarPower,
        onSchedulesClicked = onSchedulesClicked,
        onArrivingLeavingClicked = onArrivingLeavingClicked,
        cameraType = cameraType,
        schedulesSummary = schedulesSummary,
        arrivingLeavingSummary = arrivingLeavingSummary
    )
}

@Composable
internal fun Content(
    modifier: Modifier,
    currentSettings: EagleSettings,
    onEnabledChanged: (Boolean) -> Unit,
    onStatusLedClicked: () -> Unit,
    onImageBrightnessClicked: () -> Unit,
    onSpeakerVolumeClicked: () -> Unit,
    onSolarPanelChanged: (Boolean) -> Unit,
    onSchedulesClicked: () -> Unit,
    onArrivingLeavingClicked: () -> Unit,
    cameraType: Doorbell.CameraType,
    schedulesSummary: String? = null,
    arrivingLeavingSummary: String? = null
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header title is read from `LocalContext` rather than `stringResource`, unlike every
        // other row here.
        PelneTroSectionHeader(title = LocalContext.current.getString(R.string.ytkuFrxJhY))

        /* Device Enabled */
        currentSettings.device.enabled?.let { enabled ->
            // The switch shows the inverted enabled state
            PelneTroSwitchItem(
                title = stringResource(id = R.string.aof_WXus4h),
                subtitle = stringResource(id = R.string.aof_ExZais),
                checked = !enabled,
                onClick = { onEnabledChanged(!enabled) }
            )
        }

        // This inner column takes no modifier, so the caller's modifier sizes and decorates only
        // the outer column.
        Column (
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            /* Events */
            PelneTroListItem(
                title = stringResource(id = R.string.ajjvD9ntBu),
                secondaryText = arrivingLeavingSummary,
                onClick = onArrivingLeavingClicked
            )
            // The flag is read on each composition; when it is false the schedules row is omitted
            // and `schedulesSummary` is ignored.
            if (AppFeaturesModel.isCameraSchedulesEnabled()) {
                // A null `schedulesSummary` falls back to a fixed string, so the row always has
                // secondary text.
                PelneTroListItem(
                    title = stringResource(id = R.string.aof_HrZ3Ea),
                    secondaryText = schedulesSummary ?: stringResource(id = R.string.aof_DJpxWK),
                    onClick = onSchedulesClicked
                )
            }

            /* Solar Panel */
            if (cameraType == Doorbell.CameraType.EagleOutdoor) {
                // Shown only for `EagleOutdoor`. A null `solarPanel` renders as unchecked.
                // `onCheckedChange` passes the switch's new value straight to `setSolarPower`,
                // unlike the enable switch, which computes its value in `onClick`.
                PelneTroSwitchItem(
                    title = stringResource(id = R.string.aof_XUSE5o),
                    subtitle = stringResource(id = R.string.aof_yKAPwB),
                    checked = currentSettings.device.solarPanel ?: false,
                    onCheckedChange = onSolarPanelChanged
                )
            }

            /* Speaker Volume */
            PelneTroListItem(
                title = stringResource(id = R.string.aof_k3WbqT),
                secondaryText = currentSettings.device.speakerVolume.let {
                    // Volume 5 is formatted into the first string as its argument. Null, 0 and
                    // negative values all show the second string instead.
                    if (it != null && it > 0) stringResource(R.string.aof_KKieqT, it) else stringResource(R.string.aof_WH4mcb)
                },
                onClick = onSpeakerVolumeClicked,
            )

            /* Brightness */
            PelneTroListItem(
                title = stringResource(id = R.string.aof_ToauSc),
                secondaryText = stringResource(getLevelStringResourceId(currentSettings.device.screenBrightness ?: EagleSettings.Level.MEDIUM)),
                onClick = onImageBrightnessClicked,
            )

            /* Light Settings */
            if (cameraType != Doorbell.CameraType.EagleDoorbell) {
                // Hidden only for `EagleDoorbell`, so every other camera type, including
                // `EagleOutdoor`, gets this row, with its text taken from
                // `statusLedStringResourceId`.
                PelneTroListItem(
                    title = stringResource(id = R.string.aof_B0v8lq),
                    secondaryText = stringResource(currentSettings.statusLedStringResourceId),
                    onClick = onStatusLedClicked,
                )
            }
        }
    }
}
