package com.brabefen.luna.cameras.settings.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.cameras.settings.CameraSettingsActivity
import com.brabefen.luna.cameras.settings.dto.EagleSettingsDto
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.model.intermediary.DoorbellData
import com.brabefen.luna.constants.GsonSingleton
import com.google.gson.JsonObject
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.capabilities.SetupResourcesRepository
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.utils.viewmodel.successOrNull
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Job
import com.brabefen.luna.alarms_cameras_common.geofence.DoorbellModeGeoFenceActionEntity
import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import javax.inject.Inject

/**
 * The camera settings screens' state: the camera with its settings, and the progress and outcome of each change.
 * The camera is the one whose id the settings activity was started with.
 */
@HiltViewModel
class CameraSettingsViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val repository: DoorbellRepository,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val deviceOnlineHelperFactory: DeviceOnlineHelper.Factory,
    private val setupResourcesRepository: SetupResourcesRepository,
    private val application: Application,
    internal val geoFenceRepository: GeoFenceRepository,
) : ViewModel() {

    /** The camera with its parsed settings ([settings] is null when the camera reported none). */
    data class CameraViewState(val camera: Doorbell, val settings: EagleSettings?)

    sealed class ViewState {
        /** A numeric setting edited on its own screen: its value, whether a save runs and how the last one ended. */
        data class ChangeIntSettingViewState(
            val value: Int? = null,
            val isInProgress: Boolean = false,
            val isSavedSuccessfully: Boolean? = null,
        ) : ViewState()

        /** Any other setting change: whether it runs and how it ended (null: no outcome yet). */
        data class ChangeSettingViewState(
            val isInProgress: Boolean = false,
            val isSavedSuccessfully: Boolean? = null,
            val isLoading: Boolean = false,
        ) : ViewState()

        data class ChangeNameSettingViewState(
            val initialName: String = "",
            val newName: String = "",
            val hintResId: Int? = null,
            val hasError: Boolean = false,
            val isSaveButtonEnabled: Boolean = false,
            val isInProgress: Boolean = false,
            val isSavedSuccessfully: Boolean? = null,
        ) : ViewState()

        /** The firmware the camera can update to (empty: none offered) and whether an update was started. */
        data class FirmwareViewState(
            val availableVersion: String = "",
            val isUpdateInProgress: Boolean = false,
        ) : ViewState()

        data class RemoveDeviceViewState(
            val productImageUrl: String? = null,
            val isInProgress: Boolean = false,
            val isSavedSuccessfully: Boolean? = null,
            val isForcefullyRemoved: Boolean = false,
        ) : ViewState()
    }

    val cameraId: String = savedStateHandle.get<String>(CameraSettingsActivity.KEY_DOORBELL_ID).orEmpty()

    private val _cameraViewState = MutableStateFlow<ViewModelResult<CameraViewState>>(ViewModelResult.Processing.forInitialization())
    val cameraViewState: StateFlow<ViewModelResult<CameraViewState>> = _cameraViewState.asStateFlow()

    internal val changeIntSettingState = MutableStateFlow(ViewState.ChangeIntSettingViewState())
    val changeIntSettingViewState: StateFlow<ViewState.ChangeIntSettingViewState> = changeIntSettingState.asStateFlow()

    internal val changeSettingState = MutableStateFlow(ViewState.ChangeSettingViewState())
    val customSettingViewState: StateFlow<ViewState.ChangeSettingViewState> = changeSettingState.asStateFlow()

    private val editNameState = MutableStateFlow(ViewState.ChangeNameSettingViewState())
    val editNameSettingViewState: StateFlow<ViewState.ChangeNameSettingViewState> = editNameState.asStateFlow()

    private val removeDeviceState = MutableStateFlow(ViewState.RemoveDeviceViewState())
    val removeDeviceViewState: StateFlow<ViewState.RemoveDeviceViewState> = removeDeviceState.asStateFlow()

    private val productImageState = MutableStateFlow("")

    private val firmwareState = MutableStateFlow(ViewState.FirmwareViewState())
    val firmwareViewState: StateFlow<ViewState.FirmwareViewState> = firmwareState.asStateFlow()

    private val onlineHelper by lazy { deviceOnlineHelperFactory.create() }

    private val currentSettings: EagleSettings? get() = _cameraViewState.value.extractSettings()

    var recordSound: Boolean
        get() = currentSettings?.video?.recordSound ?: false
        set(value) {
            updateSettings { it.copy(videoDto = it.videoDto.copy(recordSound = value)) }
        }

    var rotateImage180: Boolean
        get() = currentSettings?.video?.rotate180 ?: false
        set(value) {
            updateSettings { it.copy(videoDto = it.videoDto.copy(rotate180 = value)) }
        }

    /** The doorbell's geofence action, as stored for this camera (null while none is). */
    val doorbellGeofence: Flow<DoorbellModeGeoFenceActionEntity?> by lazy { geoFenceRepository.getDoorbellModeGeofenceByCameraId(cameraId) }

    /** A disabled geofence action of this camera in its house, for a camera that has none stored. */
    val defaultDoorbellGeofence: DoorbellModeGeoFenceActionEntity
        get() = DoorbellModeGeoFenceActionEntity(
            houseId = _cameraViewState.value.successOrNull()?.camera?.houseID.orEmpty(),
            cameraId = cameraId,
        )

    val doorbellGeofenceOrDefault: StateFlow<DoorbellModeGeoFenceActionEntity> by lazy {
        DoorbellGeofenceFlow(doorbellGeofence, this).stateIn(viewModelScope, SharingStarted.Eagerly, defaultDoorbellGeofence)
    }

    fun setDoorbellNotificationMode(mode: EagleSettings.DoorbellNotificationMode): Job =
        viewModelScope.launch { doorbellNotificationModeUpdate(mode) }

    fun setEnableDoorbellNotifications(enabled: Boolean, context: Context): Job =
        viewModelScope.launch { doorbellNotificationsUpdate(enabled, context) }

    /** Shows the stored camera at once; later changes made here are written back and shown. */
    fun subscribeToDbChanges() {
        repository.doorbellFromDB(cameraId)?.let(::publish)
    }

    /** Reloads the camera from the cloud; a failure shows the stored camera if there is one. */
    fun refreshCamera(): Job = viewModelScope.launch {
        if (_cameraViewState.value !is ViewModelResult.Success) {
            _cameraViewState.value = ViewModelResult.Processing.forEvent()
        }
        when (val result = repository.getDoorbell(cameraId)) {
            is AuResult.Success -> {
                // Shown, not stored: the stored row keeps the settings JSON that changes are made to.
                publish(repository.doorbellFromDB(cameraId)?.apply { update(result.value) } ?: result.value)
            }
            is AuResult.Failure -> {
                Log.error("Failed to refresh camera $cameraId", result.error)
                val stored = repository.doorbellFromDB(cameraId)
                _cameraViewState.value = if (stored != null) success(stored)
                else ViewModelResult.Failure.forEvent("Camera $cameraId could not be loaded", result.error)
            }
        }
    }

    fun clearChangeSaved() {
        changeIntSettingState.update { it.copy(isSavedSuccessfully = null) }
        changeSettingState.update { it.copy(isSavedSuccessfully = null) }
        editNameState.update { it.copy(isSavedSuccessfully = null) }
        removeDeviceState.update { it.copy(isSavedSuccessfully = null) }
    }

    fun clearChangeIntSettingViewState() {
        changeIntSettingState.value = ViewState.ChangeIntSettingViewState()
    }

    fun observeIntSpeakerVolume(): Job = viewModelScope.launch { cameraViewState.collect { speakerVolumeUpdate(it) } }

    fun observeIntClipLength(): Job = viewModelScope.launch {
        cameraViewState.collect { result ->
            result.extractSettings()?.video?.clipLength?.let { length -> changeIntSettingState.update { it.copy(value = length) } }
        }
    }

    /** The sensitivity as an index from VERY_LOW (0) to VERY_HIGH (4). */
    fun observeIntMotionDetectionSensitivity(): Job = viewModelScope.launch {
        cameraViewState.collect { result ->
            result.extractSettings()?.motionDetection?.sensitivity?.let { level ->
                changeIntSettingState.update { it.copy(value = EagleSettings.Level.entries.size - 1 - level.ordinal) }
            }
        }
    }

    fun setSpeakerVolume(volume: Int) =
        updateIntSetting(volume) { it.copy(deviceDto = it.deviceDto.copy(speakerVolume = volume)) }

    fun setClipLength(length: Int) =
        updateIntSetting(length) { it.copy(videoDto = it.videoDto.copy(clipLength = length)) }

    fun setMotionDetectionSensitivity(level: EagleSettings.Level) =
        updateIntSetting(EagleSettings.Level.entries.size - 1 - level.ordinal) {
            it.copy(motionDetectionDto = it.motionDetectionDto.copy(sensitivity = EagleSettingsDto.LevelDto.valueOf(level.name)))
        }

    fun setEndRecordingWhenMotionStops(enabled: Boolean) =
        updateSettings { it.copy(motionDetectionDto = it.motionDetectionDto.copy(endRecordingOnNoMotion = enabled)) }

    fun setEnableCamera(enabled: Boolean) =
        updateSettings { it.copy(deviceDto = it.deviceDto.copy(enabled = enabled)) }

    fun setSolarPower(enabled: Boolean) =
        updateSettings { it.copy(deviceDto = it.deviceDto.copy(solarPanel = enabled)) }

    fun setNotifyWhenCameraOffline(enabled: Boolean) =
        updateSettings(userSettings = true) { it.copy(notifyWhenOffline = enabled) }

    fun setTamperAlert(enabled: Boolean) =
        updateSettings(userSettings = true) { it.copy(notifyWhenTampered = enabled) }

    fun startPirTestMode(camera: Doorbell): Job = viewModelScope.launch { onlineHelper.sendStartPirTestPubnub(camera) }

    fun stopPirTestMode(camera: Doorbell) = onlineHelper.sendStopPirTestPubnub(camera)

    /** The product image of the camera, empty until [getDeviceResources] found one. */
    fun getProductImageState(): StateFlow<String> = productImageState.asStateFlow()

    fun getDeviceResources(serialNumber: String): Job = viewModelScope.launch {
        val result = deviceResourceRepository.getDeviceResourcesCoroutine(null, serialNumber, null)
        val image = (result as? AuResult.Success)?.value?.mainImageUrls?.productImage ?: return@launch
        productImageState.value = image
        removeDeviceState.update { it.copy(productImageUrl = image) }
    }

    /** The zone editor shows the camera's latest snapshot: reload the camera so its image is fresh. */
    fun listenForUpdatedImage(camera: Doorbell) {
        Log.debug("Reloading {} for its latest image", camera.ID)
        refreshCamera()
    }

    /** Asks the cloud which firmware the camera can update to; one equal to the running version is none. */
    fun checkForFirmwareUpdate(): Job = viewModelScope.launch {
        when (val result = repository.getFirmwareUpdates(cameraId)) {
            is AuResult.Success -> {
                val available = result.value.availableVersion?.takeIf { it.isNotBlank() && it != result.value.currentVersion }
                firmwareState.update { it.copy(availableVersion = available.orEmpty()) }
            }
            is AuResult.Failure -> Log.error("Failed to check the firmware of camera $cameraId", result.error)
        }
    }

    /** Has the camera update its firmware; the outcome is shown like any other change. */
    fun startFirmwareUpdate(): Job = viewModelScope.launch {
        changeSettingState.value = ViewState.ChangeSettingViewState(isInProgress = true)
        val started = repository.startFirmwareUpdate(cameraId) is AuResult.Success
        firmwareState.update { it.copy(isUpdateInProgress = started) }
        changeSettingState.value = ViewState.ChangeSettingViewState(isSavedSuccessfully = started)
    }

    /** Finds the camera's setup resources, which setting its Wi-Fi up again starts from, and hands them to [onFound]. */
    fun findSetupResources(onFound: (SetupResourcesResponse) -> Unit): Job = viewModelScope.launch {
        val camera = _cameraViewState.value.successOrNull()?.camera ?: return@launch
        when (val result = setupResourcesRepository.fetchSetupResources(camera.serial)) {
            is AuResult.Success -> onFound(result.value)
            is AuResult.Failure -> Log.error("No setup resources for camera $cameraId", result.error)
        }
    }

    fun doRestartDevice(): Job = viewModelScope.launch {
        val camera = _cameraViewState.value.successOrNull()?.camera ?: return@launch
        changeSettingState.value = ViewState.ChangeSettingViewState(isInProgress = true)
        val restarted = repository.rebootDoorbell(camera)
        changeSettingState.value = ViewState.ChangeSettingViewState(isSavedSuccessfully = restarted)
    }

    /** Removes the camera; when the cloud refuses, removes it again by force and says so. */
    fun doRemoveDevice(context: Context): Job = viewModelScope.launch {
        val camera = _cameraViewState.value.successOrNull()?.camera ?: return@launch
        removeDeviceState.update { it.copy(isInProgress = true, isSavedSuccessfully = null) }
        var forced = false
        var removed = repository.removeDoorbell(context, camera)
        if (!removed) {
            forced = true
            removed = repository.removeDoorbell(context, camera, forceRemove = true)
        }
        removeDeviceState.update {
            it.copy(isInProgress = false, isSavedSuccessfully = removed, isForcefullyRemoved = removed && forced)
        }
    }

    fun editNameSetInitial(name: String?) {
        editNameState.value = ViewState.ChangeNameSettingViewState(initialName = name.orEmpty(), newName = name.orEmpty())
    }

    /** A name may be saved when it is not blank, differs from the current one and fits [MAX_NAME_LENGTH]. */
    fun editNameVerifyCandidate(name: String) {
        editNameState.update {
            val tooLong = name.length > MAX_NAME_LENGTH
            it.copy(
                newName = name,
                hasError = tooLong,
                isSaveButtonEnabled = name.isNotBlank() && !tooLong && name.trim() != it.initialName,
            )
        }
    }

    fun editNameSave(): Job = viewModelScope.launch {
        val name = editNameState.value.newName.trim()
        editNameState.update { it.copy(isInProgress = true) }
        val saved = repository.setEagleCameraName(cameraId, name)
        editNameState.update {
            if (saved) it.copy(initialName = name, isInProgress = false, isSaveButtonEnabled = false, isSavedSuccessfully = true)
            else it.copy(isInProgress = false, isSavedSuccessfully = false)
        }
        if (saved) refreshCamera()
    }

    /**
     * Sends the stored settings of the camera, changed by [change], to the cloud; on success the camera is shown
     * with them (and reloaded from the cloud when [reloadSettings]). Notification settings go to the user's
     * settings ([userSettings]); the rest to the camera's.
     */
    fun updateSettings(
        reloadSettings: Boolean = false,
        userSettings: Boolean = false,
        change: (EagleSettingsDto) -> EagleSettingsDto,
    ): Job = viewModelScope.launch {
        val stored = repository.queryDoorbellById(cameraId)
        val dto = stored?.let { EagleSettingsDto.fromJson(it.settings) }
        if (dto == null) {
            Log.error("No stored settings for camera $cameraId")
            changeSettingState.value = ViewState.ChangeSettingViewState(isSavedSuccessfully = false)
            return@launch
        }
        changeSettingState.value = ViewState.ChangeSettingViewState(isInProgress = true)
        val newSettings = change(dto)
        val result = if (userSettings) repository.updateEagleDoorbellUserSettings(cameraId, newSettings)
        else repository.updateEagleDoorbellSettings(cameraId, newSettings)
        val saved = result is AuResult.Success
        if (saved) {
            val camera = repository.doorbellFromDB(cameraId) ?: Doorbell(stored)
            publish(Doorbell(DoorbellData(camera, GsonSingleton.get().toJsonTree(newSettings) as JsonObject)))
            if (reloadSettings) refreshCamera()
        }
        changeSettingState.value = ViewState.ChangeSettingViewState(isSavedSuccessfully = saved)
    }

    private fun updateIntSetting(value: Int, change: (EagleSettingsDto) -> EagleSettingsDto): Job = viewModelScope.launch {
        changeIntSettingState.update { it.copy(isInProgress = true, isSavedSuccessfully = null) }
        updateSettings(change = change).join()
        val saved = changeSettingState.value.isSavedSuccessfully == true
        changeIntSettingState.update {
            it.copy(value = if (saved) value else it.value, isInProgress = false, isSavedSuccessfully = saved)
        }
    }

    private fun publish(camera: Doorbell) {
        _cameraViewState.value = success(camera)
    }

    private fun success(camera: Doorbell): ViewModelResult<CameraViewState> =
        ViewModelResult.Success(OperationType.EVENT, CameraViewState(camera, camera.doorbellSettings))

    companion object {
        val Log: Logger = LoggerFactory.getLogger(CameraSettingsViewModel::class.java)
        const val MAX_NAME_LENGTH = 40
    }
}

/** The settings of the camera in a successful result; null otherwise. */
fun ViewModelResult<CameraSettingsViewModel.CameraViewState>.extractSettings(): EagleSettings? = successOrNull()?.settings
