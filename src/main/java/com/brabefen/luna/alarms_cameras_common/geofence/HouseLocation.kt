package com.brabefen.luna.alarms_cameras_common.geofence

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * The house location steps that the alarm's and the cameras' geofence view models share (their
 * [GeofenceViewModel] calls): load the house's stored location, save one (install the geofences, read
 * it back), edit, remove. [withLocation] copies the view model's own state with the location fields.
 */
class HouseLocation<S : GeoFenceState>(
    private val geoFenceRepository: GeoFenceRepository,
    private val application: Application,
    private val houseId: String,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<S>,
    private val withLocation: S.(
        editing: Boolean, location: LocationData?, stored: GeoFenceEntity?, updating: UpdatingGeofenceSettings,
    ) -> S,
) {

    private fun MutableStateFlow<S>.updating(updating: UpdatingGeofenceSettings) =
        update { it.withLocation(it.editingLocation, it.location, it.storedHouseLocation, updating) }

    fun load() {
        scope.launch {
            state.updating(UpdatingGeofenceSettings.LOADING)
            try {
                val stored = geoFenceRepository.getHouseLocation(houseId)
                // A house without a location is picked on the map right away.
                state.update { it.withLocation(stored == null, stored?.location, stored, UpdatingGeofenceSettings.LOADED) }
            } catch (e: Exception) {
                logger.error("Failed to load the house location", e)
                state.updating(UpdatingGeofenceSettings.FAILURE)
            }
        }
    }

    fun confirm(location: LocationData) {
        scope.launch {
            state.updating(UpdatingGeofenceSettings.PROCESSING)
            try {
                geoFenceRepository.updateGeoFenceLocation(houseId, location.latitude, location.longitude)
                val installed = geoFenceRepository.installGeofences(application, houseId)
                val stored = geoFenceRepository.getHouseLocation(houseId)
                val updating = if (installed) UpdatingGeofenceSettings.IDLE else UpdatingGeofenceSettings.FAILURE
                state.update { it.withLocation(false, location, stored, updating) }
            } catch (e: Exception) {
                logger.error("Failed to save the house location", e)
                state.updating(UpdatingGeofenceSettings.FAILURE)
            }
        }
    }

    fun edit() = state.update { it.withLocation(true, it.location, it.storedHouseLocation, it.updatingGeofenceSettings) }

    /** Removes the house's location, and with it the house's geofence actions. */
    fun remove() {
        scope.launch {
            try {
                geoFenceRepository.deleteHouseLocation(houseId)
                geoFenceRepository.installGeofences(application, houseId)
            } catch (e: Exception) {
                logger.error("Failed to remove the house location", e)
            }
            state.update { it.withLocation(it.editingLocation, null, null, it.updatingGeofenceSettings) }
        }
    }

    fun clearError() = state.update {
        if (it.updatingGeofenceSettings == UpdatingGeofenceSettings.FAILURE) it.withLocation(
            it.editingLocation, it.location, it.storedHouseLocation, UpdatingGeofenceSettings.IDLE,
        ) else it
    }

    companion object {
        private val logger = LoggerFactory.getLogger(HouseLocation::class.java)
    }
}
