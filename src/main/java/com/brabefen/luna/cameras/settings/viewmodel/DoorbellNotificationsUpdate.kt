/*
 * Saves the doorbell button notification flag with a settings reload, after first disabling the
 * stored geofence action if one is emitted.
 */
package com.brabefen.luna.cameras.settings.viewmodel

import android.content.Context

import kotlinx.coroutines.flow.firstOrNull

suspend fun CameraSettingsViewModel.doorbellNotificationsUpdate(notifications: Boolean, context: Context) {
    CameraSettingsViewModel.Log.debug("setEnableDoorbellNotifications: $notifications")

    // The action is disabled whether notifications are turned on or off.
    doorbellGeofence.firstOrNull()?.copy(
        enabled = false,
    )?.also { geoFenceRepository.updateDoorbellModeGeofenceAction(it, context) }

    updateSettings(reloadSettings = true) { dto ->
        dto.copy(isDoorbellButtonNotificationEnabled = notifications)
    }
}
