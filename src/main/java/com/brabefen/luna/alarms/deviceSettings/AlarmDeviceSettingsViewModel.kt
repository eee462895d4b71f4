/*
 * Each loader launches in viewModelScope and writes a ViewModelResult flow that goes from
 * Processing to Success or Failure; the areas and devices loaders also write a value flow that
 * changes only on success, so screens keep the last good list through a failed reload.
 * AlarmDeviceSettingsActivity seeds currentHub and currentDevice before its screens run, and
 * getAlarmHubDetails and getAlarmDeviceDetails refresh them later. The key fob and volume saves
 * raise loading around the cloud call and report a failure as false on changeSavedSuccessfully,
 * and deletions report on deletedDeviceSuccessfully.
 */
package com.brabefen.luna.alarms.deviceSettings

import android.app.Activity
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.alarms.VolumeOption
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.data.dto.MessageResponse
import com.brabefen.luna.alarms.data.dto.NetworkInformationResponse
import com.brabefen.luna.alarms.device_test.AlarmDeviceTestActivity
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmDeviceVolume
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.KeyFob
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms.model.UserHouse
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.accompanist.systemuicontroller.SystemUiController
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pelnetro.design.theme.Icons
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.brabefen.luna.alarms.deviceSettings.updateAlarmDevice as sendAlarmDeviceUpdate
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import javax.inject.Inject

/**
 * The state shared by the alarm device settings screens of one [AlarmDeviceSettingsActivity]: the hub,
 * the device being edited, its pending changes ([updatedProperties]) and the cloud answers.
 */
@HiltViewModel
class AlarmDeviceSettingsViewModel @Inject constructor(
    val alarmRepository: AlarmRepository,
    val deviceResourceRepository: DeviceResourceRepository,
) : ViewModel() {

    /**
     * The outcome of a name check, published on deviceNameProcessingState: either the name passed,
     * or the name carried to be saved.
     */
    sealed class DeviceNameViewState {
        object DeviceNameVerified : DeviceNameViewState()
        data class SaveDeviceNameData(val name: String) : DeviceNameViewState()
    }

    /**
     * Empty is the only name error declared.
     */
    sealed class EditDeviceNameError {
        object EmptyNameError : EditDeviceNameError()
    }

    /** The properties changed since the last update; sent and cleared by [updateAlarmDevice]. */
    var updatedProperties = JsonObject()

    /**
     * Holds AlarmHub.default() until updateCurrentHub runs, which AlarmDeviceSettingsActivity does
     * in onCreate.
     */
    private val currentHubState = MutableStateFlow(AlarmHub.default())
    val currentHub: StateFlow<AlarmHub> = currentHubState.asStateFlow()

    /**
     * Holds AlarmDevice.empty until updateCurrentDevice runs, so anything that reads it earlier,
     * such as getBatteryResources, sees that empty device.
     */
    private val currentDeviceState = MutableStateFlow(AlarmDevice.empty)
    val currentDevice: StateFlow<AlarmDevice> = currentDeviceState.asStateFlow()

    /**
     * Starts as loading; getAlarmDeviceDetails moves it to Processing, and updateCurrentDevice
     * moves it to Success whether the device came from the cloud or from the activity.
     */
    private val currentDeviceResult = MutableStateFlow<ViewModelResult<AlarmDevice>>(ViewModelResult.loading())
    val currentDeviceProcessingState: StateFlow<ViewModelResult<AlarmDevice>> = currentDeviceResult.asStateFlow()

    /**
     * Among the methods shown, only getAlarmHubDetails, the key fob area save and the hub volume
     * save set this to true, and each sets it back to false once its call returns.
     */
    private val loadingState = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = loadingState.asStateFlow()

    internal val updateState = MutableStateFlow<ViewModelResult<AlarmDevice>>(ViewModelResult.loading())
    /**
     * A MutableSharedFlow with no replay: an emitted value reaches only the collectors present at
     * that moment, and is lost when none are collecting.
     */
    internal val updateResultEvent = MutableSharedFlow<Boolean>()
    val changeSavedSuccessfully: SharedFlow<Boolean> = updateResultEvent.asSharedFlow()

    private val keyFobSavedState = MutableStateFlow<KeyFob?>(null)
    /** The key fob whose areas were last saved, until [clearKeyFobSavedStatus]. */
    val keyFobSaved: StateFlow<KeyFob?> = keyFobSavedState.asStateFlow()

    internal val deviceResourcesState =
        MutableStateFlow<ViewModelResult<DeviceResourcesResponse>>(ViewModelResult.loading())
    /**
     * Replaced only through updateDeviceResources; launchTestActivity reads its product image URL.
     */
    private val deviceResourcesValue = MutableStateFlow(DeviceResourcesResponse.default())
    val deviceResources: StateFlow<DeviceResourcesResponse> = deviceResourcesValue.asStateFlow()

    private val securityAreasResult = MutableStateFlow<ViewModelResult<List<SecurityArea>>>(ViewModelResult.loading())
    val securityAreasProcessingState: StateFlow<ViewModelResult<List<SecurityArea>>> = securityAreasResult.asStateFlow()
    /**
     * Keeps its last list when a reload fails, because load writes it only on Success.
     */
    private val securityAreasValue = MutableStateFlow<List<SecurityArea>>(emptyList())
    val securityAreas: StateFlow<List<SecurityArea>> = securityAreasValue.asStateFlow()

    private val allAlarmDevicesResult = MutableStateFlow<ViewModelResult<List<AlarmDevice>>>(ViewModelResult.loading())
    val allAlarmDevicesProcessingState: StateFlow<ViewModelResult<List<AlarmDevice>>> = allAlarmDevicesResult.asStateFlow()
    private val allAlarmDevicesValue = MutableStateFlow<List<AlarmDevice>>(emptyList())
    val allAlarmDevices: StateFlow<List<AlarmDevice>> = allAlarmDevicesValue.asStateFlow()

    internal val deviceNameState =
        MutableStateFlow<ViewModelResult<DeviceNameViewState>>(ViewModelResult.loading())
    val deviceNameProcessingState: StateFlow<ViewModelResult<DeviceNameViewState>> = deviceNameState.asStateFlow()

    internal val userHousesState = MutableStateFlow<ViewModelResult<List<UserHouse>>>(ViewModelResult.loading())
    /** The houses of the hubs whose settings were loaded by [loadHubSettings]. */
    val usersViewState: StateFlow<ViewModelResult<List<UserHouse>>> = userHousesState.asStateFlow()

    /**
     * Stays null until getAlarmNetworkInformation first succeeds; a later failure is only logged
     * and keeps the old value.
     */
    private val networkInformationState = MutableStateFlow<NetworkInformationResponse?>(null)
    val networkInformation: StateFlow<NetworkInformationResponse?> = networkInformationState.asStateFlow()

    /**
     * Success carries the repository's updatesAvailable flag, not the update itself.
     */
    private val firmwareUpdateAvailableResult = MutableStateFlow<ViewModelResult<Boolean>>(ViewModelResult.loading())
    val firmwareUpdateAvailableProcessingState: StateFlow<ViewModelResult<Boolean>> =
        firmwareUpdateAvailableResult.asStateFlow()

    private val deleteDeviceResult = MutableStateFlow<ViewModelResult<MessageResponse>>(ViewModelResult.loading())
    val deleteDeviceProcessingState: StateFlow<ViewModelResult<MessageResponse>> = deleteDeviceResult.asStateFlow()
    /**
     * Emits true after a successful delete and false after a failed one, with the same no-replay
     * rule as updateResultEvent.
     */
    private val deletedDeviceEvent = MutableSharedFlow<Boolean>()
    val deletedDeviceSuccessfully: SharedFlow<Boolean> = deletedDeviceEvent.asSharedFlow()

    /** The battery row of the current device: its text and its icon. */
    val batteryResources: Pair<Int, Int>
        /**
         * The JvmName keeps this getter from clashing with the getBatteryResources() method below,
         * since both would otherwise compile to the same JVM name.
         */
        @JvmName("currentBatteryResources") get() = getBatteryResources()

    /**
     * Reads currentDevice at call time: a device with lowBattery set gives the low text and icon,
     * and any other gives the full ones.
     */
    fun getBatteryResources(): Pair<Int, Int> =
        if (currentDevice.value.deviceStatus.lowBattery) {
            R.string.generic_battery_low to Icons.BATTERY_LARGE_LOW.resId
        } else {
            R.string.generic_battery_full to Icons.BATTERY_LARGE_FULL.resId
        }

    internal fun updateLoading(isLoading: Boolean) {
        loadingState.value = isLoading
    }

    internal fun updateCurrentHub(hub: AlarmHub) {
        currentHubState.value = hub
    }

    fun updateCurrentDevice(device: AlarmDevice) {
        currentDeviceState.value = device
        // The device is set before the result, so a collector that reacts to Success finds the new
        // device already in currentDevice.
        currentDeviceResult.value = ViewModelResult.Success.forEvent(device)
    }

    internal fun updateDeviceResources(resources: DeviceResourcesResponse) {
        deviceResourcesValue.value = resources
    }

    fun updateNetworkInformation(response: NetworkInformationResponse) {
        networkInformationState.value = response
    }

    fun clearKeyFobSavedStatus() {
        keyFobSavedState.value = null
    }

    /**
     * Unlike the other loaders, this one does not publish a Failure; it throws the failure's
     * error, and the caller must catch it.
     */
    internal suspend fun fetchUserHouse(houseId: String): UserHouse =
        when (val result = alarmRepository.getHouseInfo(houseId)) {
            is AuResult.Success -> result.value
            is AuResult.Failure -> throw result.error
        }

    /** Loads the hub's houses, areas and resources for the hub settings screen. */
    fun loadHubSettings(hub: AlarmHub) {
        viewModelScope.launch {
            try {
                // A failure here sets userHousesState to Failure but does not stop the areas and
                // resources loads below, which start in parallel.
                loadAllUserHouses(listOf(hub))
            } catch (e: Exception) {
                logger.error("Error loading houses of hub ${hub.ID}: ${e.localizedMessage}")
                userHousesState.value = ViewModelResult.Failure.forEvent(e.localizedMessage, e)
            }
        }
        loadSecurityAreas(hub.ID)
        getDeviceResourcesBySerialNumber(hub.serial)
    }

    fun getAlarmHubDetails(alarmId: String) {
        viewModelScope.launch {
            updateLoading(true)
            // Passing true makes the repository call with forceFresh set.
            when (val result = alarmRepository.getAlarmHubDetails(alarmId, true)) {
                is AuResult.Success -> {
                    updateCurrentHub(result.value)
                    // The current device is replaced only when it has the hub's device type, so
                    // while a sensor or key fob is being edited, refreshing its hub leaves that
                    // device in place.
                    if (currentDevice.value.deviceType == result.value.deviceType) updateCurrentDevice(result.value)
                }
                is AuResult.Failure -> logger.error("Error getting hub $alarmId: ${result.error.message}")
            }
            updateLoading(false)
        }
        // These three loads launch next to the hub fetch, so they run alongside it and not after
        // it.
        loadSecurityAreas(alarmId)
        loadAllAlarmDevices(alarmId)
        checkFirmwareUpdate(alarmId)
    }

    fun getAlarmDeviceDetails(alarmId: String, deviceId: String, forceFresh: Boolean = false) {
        viewModelScope.launch {
            currentDeviceResult.value = ViewModelResult.Processing.forEvent()
            when (val result = alarmRepository.getAlarmDeviceDetails(alarmId, deviceId, forceFresh)) {
                is AuResult.Success -> updateCurrentDevice(result.value)
                is AuResult.Failure -> {
                    logger.error("Error getting device $deviceId: ${result.error.message}")
                    currentDeviceResult.value = ViewModelResult.Failure.forEvent(result.error.message, result.error)
                }
            }
        }
        // The hub's areas are reloaded next to the device, in a separate coroutine.
        loadSecurityAreas(alarmId)
    }

    private fun loadSecurityAreas(alarmId: String) =
        load(securityAreasResult, securityAreasValue) { alarmRepository.getAlarmHubSecurityAreas(alarmId) }

    private fun loadAllAlarmDevices(alarmId: String) =
        load(allAlarmDevicesResult, allAlarmDevicesValue) { alarmRepository.getAllAlarmDevices(alarmId) }

    /** Publishes Processing, then the repository's answer: its value and Success, or Failure. */
    private fun <T> load(state: MutableStateFlow<ViewModelResult<T>>, value: MutableStateFlow<T>, fetch: suspend () -> AuResult<T>) {
        viewModelScope.launch {
            state.value = ViewModelResult.Processing.forEvent()
            when (val result = fetch()) {
                is AuResult.Success -> {
                    value.value = result.value
                    state.value = ViewModelResult.Success.forEvent(result.value)
                }
                is AuResult.Failure -> state.value = ViewModelResult.Failure.forEvent(result.error.message, result.error)
            }
        }
    }

    private fun checkFirmwareUpdate(alarmId: String) {
        viewModelScope.launch {
            firmwareUpdateAvailableResult.value = ViewModelResult.Processing.forEvent()
            // Processing is published first, so the screen sees a fresh Processing even when the
            // last value was already a result.
            firmwareUpdateAvailableResult.value = when (val result = alarmRepository.checkFirmwareUpdate(alarmId)) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(result.value.updatesAvailable)
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(result.error.message, result.error)
            }
        }
    }

    fun getDeviceResourcesBySerialNumber(serialNumber: String) {
        viewModelScope.launch {
            try {
                loadDeviceResources(serialNumber)
            } catch (e: Exception) {
                logger.error("Error getting device resources: ${e.localizedMessage}")
            }
        }
    }

    fun getAlarmNetworkInformation(alarmId: String) {
        viewModelScope.launch {
            when (val result = alarmRepository.getAlarmNetworkInformation(alarmId)) {
                is AuResult.Success -> updateNetworkInformation(result.value)
                is AuResult.Failure -> logger.error("Error getting network information: ${result.error.message}")
            }
        }
    }

    fun updateAlarmDevice(device: AlarmDevice) {
        // The alias reaches the package-level updateAlarmDevice; written without it, the call
        // would resolve to this member and call itself again.
        viewModelScope.launch { sendAlarmDeviceUpdate(device) }
    }

    fun verifyDeviceName(name: String) {
        viewModelScope.launch { validateDeviceName(name) }
    }

    /** Puts the fob in [securityArea] unless it is already the only one it is in, and saves it; without both, nothing. */
    fun updateSecurityAreaIfNotAlreadySelected(keyFob: KeyFob?, securityArea: SecurityArea?) {
        if (keyFob == null || securityArea == null) return
        // List equality holds only when the fob is in exactly that one area: ["a"] matches area
        // "a", but ["a", "b"] does not, so a fob in several areas is saved down to that one area
        // alone.
        if (keyFob.deviceAreaId == listOf(securityArea.areaId)) {
            // The fob is reported as saved without any cloud call, so the screen still gets its
            // saved signal.
            keyFobSavedState.value = keyFob
            return
        }
        viewModelScope.launch {
            updateLoading(true)
            val properties = JsonObject().apply {
                add("areaIDs", JsonArray().apply { add(securityArea.areaId) })
            }
            when (val result = alarmRepository.updateAlarmDevice(keyFob.alarmId, keyFob.ID, properties)) {
                is AuResult.Success -> {
                    val saved = result.value
                    updateCurrentDevice(saved)
                    // If the cloud returns a device that is not a KeyFob, the local fob is copied
                    // with the new area list instead.
                    keyFobSavedState.value = saved as? KeyFob ?: keyFob.copy(deviceAreaId = listOf(securityArea.areaId))
                }
                is AuResult.Failure -> {
                    logger.error("Error saving key fob area: ${result.error.message}")
                    // Only failure is emitted here; success shows only through keyFobSaved.
                    updateResultEvent.emit(false)
                }
            }
            updateLoading(false)
        }
    }

    /** Saves the hub's [option] volume as [volume] on the cloud, then keeps it on the current hub. */
    fun updateHubVolume(option: VolumeOption, volume: AlarmDeviceVolume) {
        viewModelScope.launch {
            updateLoading(true)
            // The hub is read once, before the call, and the local copy is built from that
            // snapshot.
            val hub = currentHub.value
            val key = when (option) {
                VolumeOption.CHIME -> "chimeVolume"
                VolumeOption.TROUBLE -> "troubleVolume"
                VolumeOption.SIREN -> "sirenVolume"
            }
            // The volume is sent as its enum constant's name, such as "HIGH" for a constant named
            // HIGH.
            when (val result = alarmRepository.updateAlarmHub(hub, JsonObject().apply { addProperty(key, volume.name) })) {
                is AuResult.Success -> updateCurrentHub(
                    when (option) {
                        // The local hub changes only after the cloud accepts the change, so a
                        // failed save leaves currentHub as it was.
                        VolumeOption.CHIME -> hub.copy(chimeVolume = volume)
                        VolumeOption.TROUBLE -> hub.copy(troubleVolume = volume)
                        VolumeOption.SIREN -> hub.copy(sirenVolume = volume)
                    }
                )
                is AuResult.Failure -> {
                    logger.error("Error saving the hub's volume: ${result.error.message}")
                    updateResultEvent.emit(false)
                }
            }
            updateLoading(false)
        }
    }

    fun deleteAlarmDevice(device: AlarmDevice) {
        viewModelScope.launch {
            // The result flow is set before the event is emitted, so a collector of the event
            // already finds the final result in the result flow.
            deleteDeviceResult.value = ViewModelResult.Processing.forEvent()
            when (val result = alarmRepository.deleteAlarmDevice(device)) {
                is AuResult.Success -> {
                    deleteDeviceResult.value = ViewModelResult.Success.forEvent(result.value)
                    deletedDeviceEvent.emit(true)
                }
                is AuResult.Failure -> {
                    deleteDeviceResult.value = ViewModelResult.Failure.forEvent(result.error.message, result.error)
                    deletedDeviceEvent.emit(false)
                }
            }
        }
    }

    /** Opens the test of the current device of the current hub. */
    fun launchTestActivity(activity: Activity) {
        val device = currentDevice.value
        // When there is no product image, the test screen gets an empty string as the image URL.
        val imageUrl = deviceResources.value.mainImageUrls?.productImage ?: ""
        activity.startActivity(
            AlarmDeviceTestActivity.createIntent(activity, currentHub.value, device.id, device.deviceType, imageUrl, false)
        )
    }

    /** Hides a banner and gives the navigation bar back its [color]. */
    suspend fun dismissBanner(onDismiss: (Boolean) -> Unit, controller: SystemUiController, color: Int) {
        // The banner is hidden first, and the navigation bar color is restored afterwards.
        onDismiss(false)
        dismissNavigationBarsOverlay(controller, color)
    }

    fun dismissNavigationBarsOverlay(controller: SystemUiController, color: Int) {
        // Color(Int) reads the value as a packed ARGB color, so the caller must pass its alpha
        // bits along with it.
        controller.setNavigationBarColor(Color(color))
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(AlarmDeviceSettingsViewModel::class.java)
    }
}
