/*
 * Applies a doorbell notification mode: the dynamic geofence mode enables a geofence action and
 * marks loading, while any other mode disables the stored action and saves the mode with a
 * settings reload.
 */
package com.brabefen.luna.cameras.settings.viewmodel

import com.brabefen.luna.model.doorbell.settings.EagleSettings.DoorbellNotificationMode

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update

suspend fun CameraSettingsViewModel.doorbellNotificationModeUpdate(mode: DoorbellNotificationMode) {
    CameraSettingsViewModel.Log.debug("setDoorbellNotificationMode: {}", mode)

    // Only the first emission is taken, and it is null if the flow completes empty.
    val doorbell = doorbellGeofence.firstOrNull()
    // This branch ignores the value read above and enables doorbellGeofenceOrDefault.value
    // instead, so a stored action is not required.
    if (mode == DoorbellNotificationMode.GEO_FENCE_DYNAMIC) {
        geoFenceRepository.updateDoorbellModeGeofenceAction(
            doorbellGeofenceOrDefault.value.copy(enabled = true),
        )
        // Only the loading flag changes here; no settings update is sent in this branch.
        changeSettingState.update {
            it.copy(isLoading = true)
        }
    } else {
        // Switching away from the dynamic mode disables the stored geofence action
        doorbell?.copy(enabled = false)?.also { geoFenceRepository.updateDoorbellModeGeofenceAction(it) }
        updateSettings(reloadSettings = true) { dto ->
            dto.copy(doorbellNotificationMode = mode)
        }
    }
}
