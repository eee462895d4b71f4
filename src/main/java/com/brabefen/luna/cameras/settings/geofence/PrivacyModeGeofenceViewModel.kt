/*
 * Holds the privacy-mode geofence screen state for one house and exposes it read-only as a
 * StateFlow. The stored privacy action is collected eagerly from GeoFenceRepository and mirrored
 * into the state's selected cameras. Every setter rewrites one field of that action and saves it
 * back. The house's cameras are loaded from DoorbellRepository on demand, and all location work
 * goes through a HouseLocation helper that writes into the same state flow.
 */
package com.brabefen.luna.cameras.settings.geofence

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceRepository
import com.brabefen.luna.alarms_cameras_common.geofence.GeofenceViewModel
import com.brabefen.luna.alarms_cameras_common.geofence.HouseLocation
import com.brabefen.luna.alarms_cameras_common.geofence.LocationData
import com.brabefen.luna.alarms_cameras_common.geofence.PrivacyGeofenceNotificationMode
import com.brabefen.luna.alarms_cameras_common.geofence.PrivacyModeGeoFenceAction
import com.brabefen.luna.cameras.settings.CameraSettingsActivity
import com.brabefen.luna.repository.DoorbellRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * The cameras' privacy mode on arriving at and leaving the house (PrivacyModeGeofenceNavHost): the house's location
 * with its geofence, and the house's privacy mode action. The camera and the house are those the flow was opened for.
 */
@HiltViewModel
class PrivacyModeGeofenceViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val geoFenceRepository: GeoFenceRepository,
    private val doorbellRepository: DoorbellRepository,
    private val application: Application,
) : ViewModel(), GeofenceViewModel {

    /**
     * A missing argument becomes an empty string; loadHouseCameras matches it against each
     * camera's ID.
     */
    val cameraId: String = savedStateHandle.get<String>(CameraSettingsActivity.KEY_DOORBELL_ID).orEmpty()
    /**
     * Keys the stored action lookup and the camera query, and is written into the default action.
     */
    private val houseId: String = savedStateHandle.get<String>(CameraSettingsActivity.KEY_HOUSE_ID).orEmpty()

    /**
     * The init collector, loadHouseCameras and HouseLocation each write different fields here
     * through update.
     */
    private val state = MutableStateFlow(PrivacyModeGeoFenceState())
    override val geoFenceUiState: StateFlow<PrivacyModeGeoFenceState> = state.asStateFlow()

    /** A disabled action of the house with no camera in it, for a house that has none stored. */
    private val defaultPrivacyModeGeofenceAction: PrivacyModeGeoFenceAction
        get() = PrivacyModeGeoFenceAction(houseId = houseId, cameraIds = emptyList())

    /** The house's privacy mode action as stored, else the default one. */
    val privacyModeGeofenceActionOrDefault: StateFlow<PrivacyModeGeoFenceAction> =
        geoFenceRepository.getPrivacyModeGeofence(houseId)
            .map { it ?: defaultPrivacyModeGeofenceAction }
            .stateIn(viewModelScope, SharingStarted.Eagerly, defaultPrivacyModeGeofenceAction)

    /**
     * Runs after the fields above are set. Because stateIn starts from the default, the first
     * value collected has an empty cameraIds list, so selectedCameras starts empty until a stored
     * action arrives.
     */
    init {
        viewModelScope.launch {
            privacyModeGeofenceActionOrDefault.collect { action ->
                state.update { it.copy(selectedCameras = action.cameraIds) }
            }
        }
    }

    /** The house's cameras, and the name of the one the flow was opened for. */
    fun loadHouseCameras(): Job = viewModelScope.launch {
        // The returned Job lets a caller wait until the cameras are in the state.
        val cameras = doorbellRepository.doorbellsFromDB(houseId)
        // currentCameraName stays null when no camera's ID equals cameraId.
        state.update { it.copy(allCameras = cameras, currentCameraName = cameras.find { camera -> camera.ID == cameraId }?.name) }
    }

    /**
     * The lambda tells the helper how to copy its four values into PrivacyModeGeoFenceState.
     */
    private val houseLocation = HouseLocation(geoFenceRepository, application, houseId, viewModelScope, state) { editing, location, stored, updating ->
        copy(editingLocation = editing, location = location, storedHouseLocation = stored, updatingGeofenceSettings = updating)
    }

    /**
     * Each GeofenceViewModel override below only forwards to houseLocation.
     */
    override fun loadHouseLocation() = houseLocation.load()

    override fun confirmLocation(location: LocationData) = houseLocation.confirm(location)

    override fun editLocation() = houseLocation.edit()

    override fun removeHouseLocation() = houseLocation.remove()

    override fun clearErrorState() = houseLocation.clearError()

    /**
     * Each setter copies the action as last emitted, or the default for a house with none stored,
     * and changes one field.
     */
    fun updatePrivacyModeGeofenceEnabled(enabled: Boolean): Job =
        save(privacyModeGeofenceActionOrDefault.value.copy(enabled = enabled))

    fun selectCameras(cameraIds: List<String>): Job =
        save(privacyModeGeofenceActionOrDefault.value.copy(cameraIds = cameraIds))

    /**
     * The mode is wrapped in the arriving type, and in the leaving type below.
     */
    fun updatePrivacyModeArriving(mode: PrivacyGeofenceNotificationMode): Job =
        save(privacyModeGeofenceActionOrDefault.value.copy(arrivingMode = PrivacyModeGeoFenceAction.PrivacyModeArriving(mode)))

    fun updatePrivacyModeLeaving(mode: PrivacyGeofenceNotificationMode): Job =
        save(privacyModeGeofenceActionOrDefault.value.copy(leavingMode = PrivacyModeGeoFenceAction.PrivacyModeLeaving(mode)))

    /**
     * Only the repository is written here; selectedCameras changes only when the action flow next
     * emits.
     */
    private fun save(action: PrivacyModeGeoFenceAction): Job = viewModelScope.launch {
        geoFenceRepository.updatePrivacyModeGeofenceAction(action)
    }
}
