package com.brabefen.luna.alarms.deviceSettings.alarmGeoFence

import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceEntity
import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceState
import com.brabefen.luna.alarms_cameras_common.geofence.LocationData
import com.brabefen.luna.alarms_cameras_common.geofence.UpdatingGeofenceSettings

/**
 * The alarm's geofence reminders as the screens show them: the house location part of [GeoFenceState], the stored
 * reminders and their [areas], and the areas being picked on the select-areas screen ([selectedAreas]).
 */
data class AlarmGeoFenceState(
    override val editingLocation: Boolean = false,
    override val permissionsGranted: Boolean = true,
    override val location: LocationData? = null,
    override val updatingGeofenceSettings: UpdatingGeofenceSettings = UpdatingGeofenceSettings.IDLE,
    override val storedHouseLocation: GeoFenceEntity? = null,
    val armReminder: Boolean = false,
    val disarmReminder: Boolean = false,
    val areas: List<String> = emptyList(),
    val selectedAreas: List<String> = emptyList(),
) : GeoFenceState
