package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.VolumeOption
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmDeviceVolume
import com.brabefen.luna.alarms.model.Siren
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons

/** The siren page's top bar: its title and the way back. */
@Composable
fun SirenSettingsBarContent(onBackClick: () -> Unit) {
    PelneTroTopBar(stringResource(R.string.alarm_hub_siren_volume), Icons.ARROW_LEFT.resId, onNavClick = onBackClick)
}

/**
 * The siren page's body: its serial and firmware, its four volume levels (its own marked; a level picked is handed on
 * as the siren with that volume), its test and its removal.
 */
@Composable
fun SirenSettingsBodyContent(
    siren: Siren,
    onDismiss: () -> Unit,
    model: AlarmDeviceSettingsViewModel,
    onDeviceSelected: (AlarmDevice) -> Unit,
    onVolumeSelected: (VolumeOption) -> Unit,
    onSirenTestClick: () -> Unit,
    onVolumeClick: () -> Unit,
    onSoundClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onSaveClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        PelneTroListItem(text = stringResource(R.string.sensor_information_serial), trailingText = siren.serial)
        PelneTroListItem(text = stringResource(R.string.sensor_information_firmware_version), trailingText = siren.status.firmwareVersion)
        AlarmDeviceVolume.entries.forEach { volume ->
            PelneTroListItem(
                title = stringResource(volume.displayNameRes),
                trailingTitle = if (volume == siren.volume) stringResource(R.string.alarm_hub_volume_selected) else null,
                onClick = { onDeviceSelected(siren.copy(volume = volume)) },
            )
        }
        PelneTroListItem(text = stringResource(R.string.alarm_device_test_start), onClick = onSirenTestClick)
        PelneTroListItem(text = stringResource(R.string.remove_device), onClick = onDeleteClick)
    }
}

/** Keeps the positive banner's visibility the banner reports. */
fun MutableState<Boolean>.updatePositiveState(visible: Boolean) {
    value = visible
}

/** Keeps the negative banner's visibility the banner reports. */
fun MutableState<Boolean>.updateNegativeState(visible: Boolean) {
    value = visible
}
