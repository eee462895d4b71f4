/*
 * Holds the reminder state for one hub and saves changes through the repository. A repository flow
 * keeps a local copy of the stored alarm action and mirrors it into the state. House location work
 * is handed to HouseLocation, which writes its fields into the same state. Reminder and area
 * changes rewrite the local action and then upsert it, and the screens see the result when the
 * flow emits again.
 */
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
import com.brabefen.luna.alarms_cameras_common.geofence.HouseLocation
import com.brabefen.luna.alarms_cameras_common.geofence.LocationData
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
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

    /**
     * A hub missing from the saved state falls back to AlarmHub.default().
     */
    private val alarmHub: AlarmHub = savedStateHandle.get<AlarmHub>(AlarmGeoFenceActivity.KEY_ALARM) ?: AlarmHub.default()

    private val state = MutableStateFlow(AlarmGeoFenceState())
    override val geoFenceUiState: StateFlow<AlarmGeoFenceState> = state.asStateFlow()

    /** The house's alarm action as stored, else one for all of the hub's areas with both reminders off. */
    private var action = AlarmGeoFenceActionEntity(houseId = alarmHub.houseId, alarmId = alarmHub.ID, areas = alarmHub.areas)

    /**
     * Runs after action and state are set, since they are declared above. houseLocation, declared
     * below, is not yet set at this point.
     */
    init {
        viewModelScope.launch {
            // A null emission keeps the current action. Every emission resets selectedAreas to the
            // stored areas, replacing any pick in progress.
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

    /**
     * The lambda copies only the location fields, so HouseLocation's writes leave the reminder
     * fields as they are.
     */
    private val houseLocation = HouseLocation(geoFenceRepository, application, alarmHub.houseId, viewModelScope, state) { editing, location, stored, updating ->
        copy(editingLocation = editing, location = location, storedHouseLocation = stored, updatingGeofenceSettings = updating)
    }

    override fun loadHouseLocation() = houseLocation.load()

    override fun confirmLocation(location: LocationData) = houseLocation.confirm(location)

    override fun editLocation() = houseLocation.edit()

    override fun removeHouseLocation() = houseLocation.remove()

    override fun clearErrorState() = houseLocation.clearError()

    /** Whether the app may read the location, without which no geofence fires. */
    fun updatePermissionsGranted(context: Context) {
        // Only fine location is checked. The result lands in the state, which the caller reads
        // right after this call.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        state.update { it.copy(permissionsGranted = granted) }
    }

    /**
     * Copying the current action keeps its other fields unchanged.
     */
    fun updateArmingReminder(enabled: Boolean) = save(action.copy(armReminder = enabled))

    fun updateDisarmingReminder(enabled: Boolean) = save(action.copy(disarmReminder = enabled))

    fun selectArea(areaId: String) {
        // distinct stops a repeated select from adding the ID twice, so removing one copy on
        // deselect clears it fully.
        state.update { it.copy(selectedAreas = (it.selectedAreas + areaId).distinct()) }
    }

    fun deselectArea(areaId: String) {
        state.update { it.copy(selectedAreas = it.selectedAreas - areaId) }
    }

    fun selectAllAreas() {
        // Uses the hub's area IDs, not the SecurityArea list the screens are given.
        state.update { it.copy(selectedAreas = alarmHub.areas) }
    }

    fun deselectAllAreas() {
        state.update { it.copy(selectedAreas = emptyList()) }
    }

    /** Stores the areas picked on the select-areas screen as those the reminders cover. */
    fun updateGeofenceAreas() = save(action.copy(areas = state.value.selectedAreas))

    /**
     * action is replaced before the write is launched, so a quick second change copies from it.
     * For example, turning arming on and then disarming on saves both as true.
     */
    private fun save(updated: AlarmGeoFenceActionEntity) {
        action = updated
        viewModelScope.launch { geoFenceRepository.upsertAlarmGeoFenceAction(updated) }
    }
}
