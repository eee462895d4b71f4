package com.brabefen.luna.alarms.deviceSettings.alarmGeoFence

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms_cameras_common.geofence.AlarmGeoFenceActionEntity
import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceRepository
import com.brabefen.luna.alarms_cameras_common.geofence.GeofenceViewModel
import com.brabefen.luna.alarms_cameras_common.geofence.LocationData
import com.brabefen.luna.alarms_cameras_common.geofence.UpdatingGeofenceSettings
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import javax.inject.Inject

/**
 * The alarm's arm and disarm reminders on leaving and arriving at the house (AlarmGeoFenceNavHost): the house's
 * location with its geofence, and the house's alarm action. The hub is the one [AlarmGeoFenceActivity] was opened for.
 */
@HiltViewModel
class AlarmGeoFenceViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val geoFenceRepository: GeoFenceRepository,
    private val application: Application,
) : ViewModel(), GeofenceViewModel {

    private val logger: Logger = LoggerFactory.getLogger(AlarmGeoFenceViewModel::class.java)

    private val alarmHub: AlarmHub = savedStateHandle.get<AlarmHub>(AlarmGeoFenceActivity.KEY_ALARM) ?: AlarmHub.default()

    private val state = MutableStateFlow(AlarmGeoFenceState())
    override val geoFenceUiState: StateFlow<AlarmGeoFenceState> = state.asStateFlow()

    /** The house's alarm action as stored, else one for all of the hub's areas with both reminders off. */
    private var action = AlarmGeoFenceActionEntity(houseId = alarmHub.houseId, alarmId = alarmHub.ID, areas = alarmHub.areas)

    init {
        viewModelScope.launch {
            geoFenceRepository.getAlarmGeoFenceFlow(alarmHub.houseId).collect { stored ->
                stored?.let { action = it.alarmGeoFenceActionEntity }
                state.update {
                    it.copy(
                        armReminder = action.armReminder,
                        disarmReminder = action.disarmReminder,
                        areas = action.areas,
                        selectedAreas = action.areas,
                    )
                }
            }
        }
    }

    override fun loadHouseLocation() {
        viewModelScope.launch {
            state.update { it.copy(updatingGeofenceSettings = UpdatingGeofenceSettings.LOADING) }
            try {
                val stored = geoFenceRepository.getHouseLocation(alarmHub.houseId)
                state.update {
                    it.copy(
                        storedHouseLocation = stored,
                        location = stored?.location,
                        editingLocation = stored == null,
                        updatingGeofenceSettings = UpdatingGeofenceSettings.LOADED,
                    )
                }
            } catch (e: Exception) {
                logger.error("Failed to load the house location", e)
                state.update { it.copy(updatingGeofenceSettings = UpdatingGeofenceSettings.FAILURE) }
            }
        }
    }

    override fun confirmLocation(location: LocationData) {
        viewModelScope.launch {
            state.update { it.copy(updatingGeofenceSettings = UpdatingGeofenceSettings.PROCESSING) }
            try {
                geoFenceRepository.updateGeoFenceLocation(alarmHub.houseId, location.latitude, location.longitude)
                val installed = geoFenceRepository.installGeofences(application, alarmHub.houseId)
                val stored = geoFenceRepository.getHouseLocation(alarmHub.houseId)
                state.update {
                    it.copy(
                        storedHouseLocation = stored,
                        location = location,
                        editingLocation = false,
                        updatingGeofenceSettings = if (installed) UpdatingGeofenceSettings.IDLE else UpdatingGeofenceSettings.FAILURE,
                    )
                }
            } catch (e: Exception) {
                logger.error("Failed to save the house location", e)
                state.update { it.copy(updatingGeofenceSettings = UpdatingGeofenceSettings.FAILURE) }
            }
        }
    }

    override fun editLocation() {
        state.update { it.copy(editingLocation = true) }
    }

    override fun removeHouseLocation() {
        viewModelScope.launch {
            try {
                // The house's alarm action goes with its location.
                geoFenceRepository.deleteHouseLocation(alarmHub.houseId)
                geoFenceRepository.installGeofences(application, alarmHub.houseId)
            } catch (e: Exception) {
                logger.error("Failed to remove the house location", e)
            }
            state.update { it.copy(storedHouseLocation = null, location = null) }
        }
    }

    override fun clearErrorState() {
        state.update {
            if (it.updatingGeofenceSettings == UpdatingGeofenceSettings.FAILURE) {
                it.copy(updatingGeofenceSettings = UpdatingGeofenceSettings.IDLE)
            } else {
                it
            }
        }
    }

    /** Whether the app may read the location, without which no geofence fires. */
    fun updatePermissionsGranted(context: Context) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        state.update { it.copy(permissionsGranted = granted) }
    }

    fun updateArmingReminder(enabled: Boolean) = save(action.copy(armReminder = enabled))

    fun updateDisarmingReminder(enabled: Boolean) = save(action.copy(disarmReminder = enabled))

    fun selectArea(areaId: String) {
        state.update { it.copy(selectedAreas = (it.selectedAreas + areaId).distinct()) }
    }

    fun deselectArea(areaId: String) {
        state.update { it.copy(selectedAreas = it.selectedAreas - areaId) }
    }

    fun selectAllAreas() {
        state.update { it.copy(selectedAreas = alarmHub.areas) }
    }

    fun deselectAllAreas() {
        state.update { it.copy(selectedAreas = emptyList()) }
    }

    /** Stores the areas picked on the select-areas screen as those the reminders cover. */
    fun updateGeofenceAreas() = save(action.copy(areas = state.value.selectedAreas))

    private fun save(updated: AlarmGeoFenceActionEntity) {
        viewModelScope.launch { geoFenceRepository.upsertAlarmGeoFenceAction(updated) }
    }
}
