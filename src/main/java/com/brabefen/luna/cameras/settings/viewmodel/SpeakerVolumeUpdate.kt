/*
 * Copies the speaker volume from a loaded settings result into changeIntSettingState, the state
 * motionRetriggerUpdate also fills.
 */
package com.brabefen.luna.cameras.settings.viewmodel

import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel.CameraViewState
import com.brabefen.luna.utils.viewmodel.ViewModelResult

import kotlinx.coroutines.flow.update

internal fun CameraSettingsViewModel.speakerVolumeUpdate(
    result: ViewModelResult<CameraViewState>
) {
    // Returns early, leaving state unchanged, if any link from result to speakerVolume is null.
    val volume = result.extractSettings()?.device?.speakerVolume ?: return
    val intVolumeFromDb = volume
    // Only value is replaced; copy keeps every other field of the state.
    changeIntSettingState.update {
        it.copy(value = intVolumeFromDb).also {_ ->
            CameraSettingsViewModel.Log.debug("Speaker volume updated from DB camera: $intVolumeFromDb")
        }
    }
}
