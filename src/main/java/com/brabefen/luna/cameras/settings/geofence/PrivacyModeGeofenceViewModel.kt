package com.brabefen.luna.cameras.settings.geofence

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceRepository
import com.brabefen.luna.alarms_cameras_common.geofence.GeofenceViewModel
import com.brabefen.luna.alarms_cameras_common.geofence.LocationData
import com.brabefen.luna.alarms_cameras_common.geofence.PrivacyGeofenceNotificationMode
import com.brabefen.luna.alarms_cameras_common.geofence.PrivacyModeGeoFenceAction
import com.brabefen.luna.alarms_cameras_common.geofence.UpdatingGeofenceSettings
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
import org.slf4j.Logger
import org.slf4j.LoggerFactory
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

    private val logger: Logger = LoggerFactory.getLogger(PrivacyModeGeofenceViewModel::class.java)

    val cameraId: String = savedStateHandle.get<String>(CameraSettingsActivity.KEY_DOORBELL_ID).orEmpty()
    private val houseId: String = savedStateHandle.get<String>(CameraSettingsActivity.KEY_HOUSE_ID).orEmpty()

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

    init {
        viewModelScope.launch {
            privacyModeGeofenceActionOrDefault.collect { action ->
                state.update { it.copy(selectedCameras = action.cameraIds) }
            }
        }
    }

    /** The house's cameras, and the name of the one the flow was opened for. */
    fun loadHouseCameras(): Job = viewModelScope.launch {
        val cameras = doorbellRepository.doorbellsFromDB(houseId)
        state.update { it.copy(allCameras = cameras, currentCameraName = cameras.find { camera -> camera.ID == cameraId }?.name) }
    }

    override fun loadHouseLocation() {
        viewModelScope.launch {
            state.update { it.copy(updatingGeofenceSettings = UpdatingGeofenceSettings.LOADING) }
            try {
                val stored = geoFenceRepository.getHouseLocation(houseId)
                // A house without a location is picked on the map right away.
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
                geoFenceRepository.updateGeoFenceLocation(houseId, location.latitude, location.longitude)
                val installed = geoFenceRepository.installGeofences(application, houseId)
                val stored = geoFenceRepository.getHouseLocation(houseId)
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
                // The house's camera actions go with its location.
                geoFenceRepository.deleteHouseLocation(houseId)
                geoFenceRepository.installGeofences(application, houseId)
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

    fun updatePrivacyModeGeofenceEnabled(enabled: Boolean): Job =
        save(privacyModeGeofenceActionOrDefault.value.copy(enabled = enabled))

    fun selectCameras(cameraIds: List<String>): Job =
        save(privacyModeGeofenceActionOrDefault.value.copy(cameraIds = cameraIds))

    fun updatePrivacyModeArriving(mode: PrivacyGeofenceNotificationMode): Job =
        save(privacyModeGeofenceActionOrDefault.value.copy(arrivingMode = PrivacyModeGeoFenceAction.PrivacyModeArriving(mode)))

    fun updatePrivacyModeLeaving(mode: PrivacyGeofenceNotificationMode): Job =
        save(privacyModeGeofenceActionOrDefault.value.copy(leavingMode = PrivacyModeGeoFenceAction.PrivacyModeLeaving(mode)))

    private fun save(action: PrivacyModeGeoFenceAction): Job = viewModelScope.launch {
        geoFenceRepository.updatePrivacyModeGeofenceAction(action)
    }
}
