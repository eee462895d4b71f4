package com.brabefen.luna.alarms.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.data.dto.AddDeviceToAlarmRequest
import com.brabefen.luna.alarms.data.dto.CreateAlarmHubRequest
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.Siren
import com.brabefen.luna.alarms.model.UserHouse
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.valueOrNull
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.gson.JsonObject
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.TimeZone
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * The data an alarm device's setup gathers across its screens (activity scoped): the device being
 * set up, its hub and house, its resources, and the key fob credentials when a key fob is set up
 * for a user.
 */
@HiltViewModel
class AlarmDeviceSetupDataViewModel @Inject constructor(
    private val alarmRepository: AlarmRepository,
    deviceOnlineHelperFactory: DeviceOnlineHelper.Factory,
    private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val deviceOnlineHelper by lazy { deviceOnlineHelperFactory.create() }
    private val compositeDisposable = CompositeDisposable()

    var alarmSetupData: AlarmDevice = AlarmDevice.empty
        private set

    private var hub: AlarmHub = AlarmHub.default()
    val currentHub: AlarmHub get() = hub

    var houseId: String = ""
        private set

    var alarmIds: List<String> = emptyList()

    var deviceResources: DeviceResourcesResponse = DeviceResourcesResponse.default()
        @JvmName("assignDeviceResources") set

    /** Setting it starts the setup data over as an empty device of that serial number's type. */
    var emptyAlarmDevice: String
        get() = alarmSetupData.serial
        @JvmName("assignEmptyAlarmDevice") set(serialNumber) = setEmptyAlarmDevice(serialNumber)

    var userClickedBack: Boolean = false
        private set

    /** A button's use chosen in its setup, saved on it ("panicAlarmEnabled") as it is registered; null for other devices. */
    var buttonConfigType: ButtonConfigType? = null

    private var credentialsId: String = ""
    val userCredentialsId: String get() = credentialsId

    private var securityAreaIds: List<String> = emptyList()
    val userSecurityAreaIds: List<String> get() = securityAreaIds

    private val _fromKeyFobSetup = MutableStateFlow(false)
    /** True once a user's key fob credentials lead this setup (the key fob flow of access management). */
    val fromKeyFobSetup: StateFlow<Boolean> = _fromKeyFobSetup.asStateFlow()

    private val _autoNavigateToBarcodeScanner = MutableStateFlow(false)
    val autoNavigateToBarcodeScanner: StateFlow<Boolean> = _autoNavigateToBarcodeScanner.asStateFlow()

    private val _newDeviceState = MutableStateFlow<ViewModelResult<Boolean>>(ViewModelResult.Processing.forEvent())
    val newDeviceState: StateFlow<ViewModelResult<Boolean>> = _newDeviceState.asStateFlow()

    private val _showPairingDeviceHint = MutableStateFlow(false)
    /** True while the wait for the hub to report a new device runs. */
    val showPairingDeviceHint: StateFlow<Boolean> = _showPairingDeviceHint.asStateFlow()

    private val _deletingAlarmDevice = MutableStateFlow(false)
    val deletingAlarmDevice: StateFlow<Boolean> = _deletingAlarmDevice.asStateFlow()

    private val _finishActivity = MutableStateFlow(false)
    val finishActivity: StateFlow<Boolean> = _finishActivity.asStateFlow()

    fun updateAlarmSetupData(device: AlarmDevice) {
        alarmSetupData = device
    }

    /**
     * Starts the setup data over as an empty device for [serialNumber]: a hub for a hub's serial
     * number, else a device of the type the serial number tells.
     */
    fun setEmptyAlarmDevice(serialNumber: String) {
        val type = SerialNumberCollectorUtil.getAugDeviceType(serialNumber).valueOrNull()
        alarmSetupData = if (type == AAEDeviceType.ALARM_HUB) {
            AlarmHub.default().copy(serial = serialNumber)
        } else {
            (AlarmDevice.empty as Siren).let {
                it.copy(name = "", ID = "", deviceType = type ?: it.deviceType, serial = serialNumber, location = "", alarmId = "")
            }
        }
    }

    fun setDeviceResources(deviceResources: DeviceResourcesResponse) {
        this.deviceResources = deviceResources
    }

    fun setCurrentHub(hub: AlarmHub) {
        this.hub = hub
    }

    fun updateUserHouse(house: UserHouse) {
        houseId = house.id
    }

    fun updateUserClickedBack(clickedBack: Boolean) {
        userClickedBack = clickedBack
    }

    fun updateAutoNavigateToBarcodeScanner(navigate: Boolean) {
        _autoNavigateToBarcodeScanner.value = navigate
    }

    fun setUserCredentialsId(credentialsId: String) {
        this.credentialsId = credentialsId
        _fromKeyFobSetup.value = true
    }

    fun setUserSecurityAreaIds(areaIds: List<String>) {
        securityAreaIds = areaIds
    }

    /** Loads the alarm's hub as [currentHub]; a failure leaves the hub as it was. */
    fun getAlarmDetails(alarmId: String): Job = viewModelScope.launch(dispatcher) {
        when (val result = alarmRepository.getAlarmHubDetails(alarmId, true)) {
            is AuResult.Success -> hub = result.value
            is AuResult.Failure -> logger.error("Failed to load the alarm {}", alarmId, result.error)
        }
    }

    private val _addDeviceState = MutableStateFlow<ViewModelResult<AlarmDevice>>(ViewModelResult.Processing.forEvent())
    /** The outcome of [addDeviceToHouse]: the device as its hub's alarm now holds it. */
    val addDeviceState: StateFlow<ViewModelResult<AlarmDevice>> = _addDeviceState.asStateFlow()

    /** Registers the device set up as [deviceName] on its hub's alarm, in its areas and location (a button with its use). */
    fun addDeviceToHouse(deviceName: String) {
        val device = alarmSetupData
        val request = AddDeviceToAlarmRequest(device.areaIds.orEmpty(), device.serial, device.location, deviceName)
        _addDeviceState.value = ViewModelResult.Processing.forEvent()
        viewModelScope.launch(dispatcher) {
            val added = alarmRepository.addDeviceToHouse(request, device.alarmId)
            val use = buttonConfigType
            val result = if (added !is AuResult.Success || use == null) added else alarmRepository.updateAlarmDevice(added.value, JsonObject().apply {
                addProperty("panicAlarmEnabled", use == ButtonConfigType.PANIC_BUTTON)
                addProperty("type", AAEDeviceType.toServerString(added.value.deviceType))
            })
            _addDeviceState.value = when (result) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(result.value.also { alarmSetupData = it })
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(result.error.message, result.error)
            }
        }
    }

    private val _createHubState = MutableStateFlow<ViewModelResult<AlarmHub>>(ViewModelResult.Processing.forEvent())
    /** The outcome of [createAlarmHub]: the new hub, which is then the device set up. */
    val createHubState: StateFlow<ViewModelResult<AlarmHub>> = _createHubState.asStateFlow()

    /**
     * Makes the hub set up the alarm of the house [houseId], named [location], in the phone's time zone, under the
     * alarm ids found for it ([alarmIds]; none lets the cloud give one).
     */
    fun createAlarmHub(houseId: String, location: String) {
        val request = CreateAlarmHubRequest(alarmIds, houseId, location, alarmSetupData.serial, TimeZone.getDefault().id)
        _createHubState.value = ViewModelResult.Processing.forEvent()
        viewModelScope.launch(dispatcher) {
            _createHubState.value = when (val result = alarmRepository.createAlarmHub(request)) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(result.value.also {
                    alarmSetupData = it
                    hub = it
                    this@AlarmDeviceSetupDataViewModel.houseId = houseId
                })
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(result.error.message, result.error)
            }
        }
    }

    /** Waits until the hub's live channel tells of a new device; [newDeviceState] gives the outcome. */
    fun waitForNewAlarmDeviceAdded(hub: AlarmHub) {
        _newDeviceState.value = ViewModelResult.Processing.forEvent()
        _showPairingDeviceHint.value = true
        compositeDisposable.add(
            deviceOnlineHelper.waitForNewAlarmDeviceAdded(hub)
                .subscribeOn(Schedulers.io())
                .doFinally { _showPairingDeviceHint.value = false }
                .subscribe(
                    { _newDeviceState.value = ViewModelResult.Success.forEvent(it) },
                    {
                        logger.error("Waiting for a new alarm device failed", it)
                        _newDeviceState.value = ViewModelResult.Failure.forEvent(error = it)
                    },
                    { _newDeviceState.value = ViewModelResult.Failure.forEvent("No new device") }
                )
        )
    }

    fun clearCompositeDisposable() {
        compositeDisposable.clear()
    }

    /**
     * Quits the setup: what it already registered (the hub, or the device) is deleted, then the
     * activity is told to finish, whether the deletion worked or not.
     */
    fun dismissSetup() {
        viewModelScope.launch(dispatcher) {
            _deletingAlarmDevice.value = true
            val device = alarmSetupData
            val result = when {
                device is AlarmHub && device.alarmId.isNotEmpty() -> alarmRepository.deleteAlarmHub(device.alarmId)
                device !is AlarmHub && device.getID().isNotEmpty() -> alarmRepository.deleteAlarmDevice(device)
                else -> null
            }
            if (result is AuResult.Failure) {
                logger.error("Failed to delete the device of a dismissed setup", result.error)
            }
            _deletingAlarmDevice.value = false
            _finishActivity.value = true
        }
    }

    override fun onCleared() {
        compositeDisposable.dispose()
        super.onCleared()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(AlarmDeviceSetupDataViewModel::class.java)
    }
}
