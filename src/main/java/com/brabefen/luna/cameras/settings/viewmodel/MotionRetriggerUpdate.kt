/*
 * Copies the motion retrigger time from a loaded settings result into changeIntSettingState, the
 * same state speakerVolumeUpdate writes.
 */
package com.brabefen.luna.cameras.settings.viewmodel

import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel.CameraViewState
import com.brabefen.luna.utils.viewmodel.ViewModelResult

import kotlinx.coroutines.flow.update

internal fun CameraSettingsViewModel.motionRetriggerUpdate(
    result: ViewModelResult<CameraViewState>
) {
    // Leaves state untouched when the settings, video section or retrigger time is null.
    val motionRetriggerTime = result.extractSettings()?.video?.motionRetriggerTime ?: return
    val motionRetriggerTimeFromDb = motionRetriggerTime
    // The log call sits inside the update lambda, so it can run more than once if update retries.
    changeIntSettingState.update {
        it.copy(value = motionRetriggerTimeFromDb).also { _ ->
            CameraSettingsViewModel.Log.debug("Motion retrigger time from DB camera: $motionRetriggerTimeFromDb")
        }
    }
}
