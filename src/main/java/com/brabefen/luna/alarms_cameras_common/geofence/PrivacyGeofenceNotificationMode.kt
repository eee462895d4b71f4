package com.brabefen.luna.alarms_cameras_common.geofence

/**
 * What the app does for a camera's privacy mode when the user arrives at or leaves the house.
 */
enum class PrivacyGeofenceNotificationMode {
    None,
    Text,
    Toggle,
}
