package com.brabefen.luna.alarms_cameras_common.geofence

/**
 * What the house location screens show, whichever automation (alarm or cameras) they set the location for: whether
 * the location is being picked, the location shown, the one stored for the house, and how its loading or saving
 * stands.
 */
interface GeoFenceState {
    val editingLocation: Boolean
    val permissionsGranted: Boolean
    val location: LocationData?
    val updatingGeofenceSettings: UpdatingGeofenceSettings
    val storedHouseLocation: GeoFenceEntity?
}
