package com.brabefen.luna.alarms_cameras_common.geofence

/** Where the loading or saving of a house's geofence settings stands. */
enum class UpdatingGeofenceSettings {
    IDLE,
    LOADING,
    LOADED,
    PROCESSING,
    FAILURE,
}
