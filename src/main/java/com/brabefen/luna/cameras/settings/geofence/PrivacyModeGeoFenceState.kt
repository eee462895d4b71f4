/*
 * Holds the state of a geofence privacy-mode setting: the common fields that GeoFenceState
 * requires, plus the IDs of the selected cameras and the full camera list used to look those IDs
 * up.
 */
package com.brabefen.luna.cameras.settings.geofence

import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceEntity
import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceState
import com.brabefen.luna.alarms_cameras_common.geofence.LocationData
import com.brabefen.luna.alarms_cameras_common.geofence.UpdatingGeofenceSettings
import com.brabefen.luna.model.doorbell.Doorbell

data class PrivacyModeGeoFenceState(
    override val editingLocation: Boolean = false,
    override val permissionsGranted: Boolean = true,
    override val location: LocationData? = null,
    override val updatingGeofenceSettings: UpdatingGeofenceSettings = UpdatingGeofenceSettings.IDLE,
    override val storedHouseLocation: GeoFenceEntity? = null,
    val selectedCameras: List<String> = emptyList(),
    val allCameras: List<Doorbell> = emptyList(),
    val currentCameraName: String? = null,
) : GeoFenceState {

    /**
     * Recomputed on each read. Selected IDs with no match in allCameras are dropped, and the rest
     * are joined with the default ", " separator. For example, IDs a and b naming Front and Back
     * give "Front, Back".
     */
    val selectedCamerasNames: String
        get() = selectedCameras.mapNotNull { id -> allCameras.find { it.ID == id }?.name }.joinToString()
}
