/*
 * Loads and changes what a window actuator hub holds, and reports each answer as a single event on
 * viewState. Most public calls first set Processing, then launch on the IO dispatcher, and end
 * with either a Success carrying one ViewState variant or a Failure built by fail. Connected locks
 * are found by matching the serial numbers the cloud reports against the locks in the local
 * database. loadZigbeeDevices fills the zigbeeDevices map, which getZigbeeDeviceInfo and
 * resetDevice read, so getHubConnectedDevices must succeed before those two can find a device.
 * saveSelectedDevice must run before connectSelectedDevice, which does nothing without a
 * selection.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.multiprotocolgateway.wifi.model.ConnectedDevice
import com.brabefen.luna.multiprotocolgateway.wifi.model.HubSettingException
import com.brabefen.luna.multiprotocolgateway.wifi.model.HubZigbeeDevice
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WAOperation
import com.brabefen.luna.windowactuators.repository.WindowActuatorActuatorRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorRemoteRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The settings of a window actuator system's hub (the multi-protocol gateway): the locks connected to it over
 * Bluetooth and the actuators and remotes paired to it over Zigbee, their details, disconnecting a lock, resetting a
 * Zigbee device and the locks that could still be connected.
 */
@HiltViewModel(assistedFactory = HubSettingViewModelFactory::class)
class HubSettingViewModel @AssistedInject constructor(
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    private val systemRepository: WindowActuatorSystemRepository,
    private val actuatorRepository: WindowActuatorActuatorRepository,
    private val remoteRepository: WindowActuatorRemoteRepository,
    private val lockRepository: LockRepository,
    @Assisted private val systemId: String
) : ViewModel() {

    /**
     * One variant for each kind of answer; the screen tells which request finished by the variant
     * it receives.
     */
    sealed class ViewState {
        /** Nothing asked yet, or the last answer was taken back by [reset]. */
        data object Default : ViewState()
        /**
         * Each lock carries a flag saying whether the current user owns it; ConnectedDeviceItem
         * makes only owned locks tappable.
         */
        data class ConnectedDevices(val bleDevices: List<ConnectedDevice>, val zigbeeDevices: List<AAEDevice>) : ViewState()
        data class ConnectedBleDeviceDetail(val deviceName: String, val deviceImageUrl: String) : ViewState()
        data class ConnectedBleDeviceSignal(val signal: BrabeFenUtils.RssiResult) : ViewState()
        data class ZigbeeDeviceInfo(val deviceName: String, val deviceImageUrl: String, val deviceType: AAEDeviceType) : ViewState()
        data class NewDeviceDetail(val deviceImageUrl: String) : ViewState()
        data object DisconnectBleDeviceSuccess : ViewState()
        data object HasLinkedLock : ViewState()
        data object FactoryResetZigbeeDeviceSuccess : ViewState()
        data object ConnectBleDeviceSuccess : ViewState()
        data class UnconnectedDeviceList(val devices: List<AAEDevice>, val selectedDevice: String?) : ViewState()
    }

    /**
     * Starts as a Success holding Default, so a new observer sees no loading and no error.
     */
    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(ViewModelResult.Success.forEvent(ViewState.Default))
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState.asStateFlow()

    private val _bannerMessage = MutableStateFlow("")
    val bannerMessage: StateFlow<String> = _bannerMessage.asStateFlow()

    /**
     * Only connectSelectedDevice sets this to true, and it stays true until hideFailedBanner
     * clears it.
     */
    private val _isConnectBleDeviceFailed = MutableStateFlow(false)
    val isConnectBleDeviceFailed: StateFlow<Boolean> = _isConnectBleDeviceFailed.asStateFlow()

    /** The Zigbee devices of the last loaded list, by id. */
    private var zigbeeDevices: Map<String, HubZigbeeDevice> = emptyMap()
    /**
     * Set only through saveSelectedDevice; its id is also sent with the unconnected list so the
     * list can keep showing the earlier choice.
     */
    private var selectedDevice: AAEDevice? = null
    /**
     * Holds the jobs of getConnectedDeviceDetail and getDeviceSignal, including finished ones,
     * until cancelGetDeviceDetailJobs cancels and empties it.
     */
    private val detailJobs = mutableListOf<Job>()
    /**
     * Holds only the job of the most recent getUnconnectedDeviceList call.
     */
    private var unconnectedListJob: Job? = null

    /** The locks connected to the hub (in the local database) and the actuators and remotes paired to it. */
    fun getHubConnectedDevices() {
        _viewState.value = ViewModelResult.Processing.forEvent()
        viewModelScope.launch(dispatcher) {
            // If the lock lookup fails, the launch ends here and the Zigbee devices are never
            // fetched.
            val locks = when (val result = connectedLocks()) {
                is AuResult.Success -> result.value
                is AuResult.Failure -> return@launch fail(result.error, HubSettingException.FetchConnectedDevicesFailedException)
            }
            // A success here also replaces the zigbeeDevices map that later info and reset calls
            // read.
            val zigbee = when (val result = loadZigbeeDevices()) {
                is AuResult.Success -> result.value
                is AuResult.Failure -> return@launch fail(result.error, HubSettingException.FetchConnectedDevicesFailedException)
            }
            val user = User.currentUser()
            val bleDevices = locks.map { ConnectedDevice(it, it.hasOwner(user)) }
            _viewState.value = ViewModelResult.Success.forEvent(ViewState.ConnectedDevices(bleDevices, zigbee))
        }
    }

    fun getConnectedDeviceDetail(deviceId: String) {
        // No Processing state is set first, so the screen keeps whatever it showed until this
        // answer arrives.
        detailJobs += viewModelScope.launch(dispatcher) {
            val lock = lockRepository.lockFromDB(deviceId)
                ?: return@launch fail(IllegalStateException("no lock $deviceId"), HubSettingException.OtherError)
            // The image URL is always sent empty from here.
            _viewState.value = ViewModelResult.Success.forEvent(ViewState.ConnectedBleDeviceDetail(lock.name.orEmpty(), ""))
        }
    }

    /** The signal between the hub and the lock, as the hub last reported it for the lock. */
    fun getDeviceSignal(deviceId: String) {
        detailJobs += viewModelScope.launch(dispatcher) {
            // The database gives the serial number, and the cloud's list is searched by that
            // serial.
            val serial = lockRepository.lockFromDB(deviceId)?.serial
                ?: return@launch fail(IllegalStateException("no lock $deviceId"), HubSettingException.OtherError)
            when (val result = systemRepository.getConnectedLocks(systemId)) {
                is AuResult.Success -> result.value.firstOrNull { it.serialNumber == serial }?.rssi?.let {
                    _viewState.value = ViewModelResult.Success.forEvent(ViewState.ConnectedBleDeviceSignal(BrabeFenUtils.RssiResult.fromRssi(it)))
                }
                is AuResult.Failure -> fail(result.error, HubSettingException.OtherError)
            }
        }
    }

    fun cancelGetDeviceDetailJobs() {
        // Jobs are cancelled before the list is cleared, so none are dropped while still running.
        detailJobs.forEach { it.cancel() }
        detailJobs.clear()
    }

    fun getZigbeeDeviceInfo(deviceId: String) {
        viewModelScope.launch(dispatcher) {
            // Until the Zigbee devices have been loaded the map is empty, so every id fails here
            // with OtherError.
            val device = zigbeeDevices[deviceId]
                ?: return@launch fail(IllegalStateException("no zigbee device $deviceId"), HubSettingException.OtherError)
            _viewState.value = ViewModelResult.Success.forEvent(ViewState.ZigbeeDeviceInfo(device.name, "", device.deviceType))
        }
    }

    /** Factory-resets an actuator or a remote off the hub; the hub's report decides. */
    fun resetDevice(deviceId: String) {
        // The reset operation follows the cached type. An id known as a remote gets
        // WA_REMOTE_FACTORY_RESET; any other id, including one missing from the map, gets the
        // actuator reset.
        val operation = if (zigbeeDevices[deviceId]?.deviceType == AAEDeviceType.WINDOW_ACTUATOR_REMOTE) {
            WAOperation.WA_REMOTE_FACTORY_RESET
        } else {
            WAOperation.WA_ACTUATOR_FACTORY_RESET
        }
        _viewState.value = ViewModelResult.Processing.forEvent()
        viewModelScope.launch(dispatcher) {
            val operated = systemRepository.operateWADevices(systemId, operation, listOf(deviceId))
            if (operated is AuResult.Failure) return@launch fail(operated.error, HubSettingException.OtherError)
            // The reset counts only when the hub's check succeeds and returns true; a failed check
            // and a false result both end as OtherError.
            val report = systemRepository.checkResetResult(systemId)
            if (report !is AuResult.Success || !report.value) {
                return@launch fail(IllegalStateException("the hub did not report $deviceId reset"), HubSettingException.OtherError)
            }
            _viewState.value = ViewModelResult.Success.forEvent(ViewState.FactoryResetZigbeeDeviceSuccess)
        }
    }

    fun getNewDeviceImage(deviceId: String) {
        viewModelScope.launch(dispatcher) {
            // When no lock has this id, nothing is emitted.
            lockRepository.lockFromDB(deviceId)?.let {
                _viewState.value = ViewModelResult.Success.forEvent(ViewState.NewDeviceDetail(""))
            }
        }
    }

    /** Disconnects the lock from the hub: the cloud forgets it by the lock's serial number. */
    fun disconnectBleDevice(deviceId: String) {
        _viewState.value = ViewModelResult.Processing.forEvent()
        viewModelScope.launch(dispatcher) {
            val lock = lockRepository.lockFromDB(deviceId)
                ?: return@launch fail(IllegalStateException("no lock $deviceId"), HubSettingException.BleDeviceDisconnectFailed)
            // The cloud identifies the lock by its serial number, not by its id.
            when (val result = systemRepository.disconnectLockToSystem(systemId, lock.serial)) {
                is AuResult.Success -> _viewState.value = ViewModelResult.Success.forEvent(ViewState.DisconnectBleDeviceSuccess)
                is AuResult.Failure -> fail(result.error, HubSettingException.BleDeviceDisconnectFailed)
            }
        }
    }

    /** The locks of the hub's house that are not connected to the hub yet. */
    fun getUnconnectedDeviceList() {
        _viewState.value = ViewModelResult.Processing.forEvent()
        // The job is kept so stopScanBleDevice can cancel it.
        unconnectedListJob = viewModelScope.launch(dispatcher) {
            val connected = when (val result = connectedLocks()) {
                is AuResult.Success -> result.value.map { it.id }.toSet()
                is AuResult.Failure -> return@launch fail(result.error, networkOrOther(result.error))
            }
            // If the system is not in the database houseId is null, and then only locks that have
            // a null houseID pass the filter.
            val houseId = systemRepository.getSystemFromDb(systemId)?.houseId
            // For example, if the cloud lists A and B as connected and the house holds A, B and C,
            // the list shows only C.
            val devices = lockRepository.locksFromDB().filter { it.houseID == houseId && it.id !in connected }
            _viewState.value = ViewModelResult.Success.forEvent(ViewState.UnconnectedDeviceList(devices, selectedDevice?.id))
        }
    }

    /** Connects the lock chosen on the new device list to the hub, by the lock's serial number. */
    fun connectSelectedDevice() {
        // With no device selected it returns before setting Processing, so viewState does not
        // change.
        val device = selectedDevice ?: return
        _viewState.value = ViewModelResult.Processing.forEvent()
        viewModelScope.launch(dispatcher) {
            when (val result = systemRepository.connectLockToSystem(systemId, device.serial)) {
                is AuResult.Success -> _viewState.value = ViewModelResult.Success.forEvent(ViewState.ConnectBleDeviceSuccess)
                is AuResult.Failure -> {
                    // The flag is set before the Failure is emitted, so it is already true when
                    // observers see the failure.
                    _isConnectBleDeviceFailed.value = true
                    fail(result.error, networkOrOther(result.error))
                }
            }
        }
    }

    fun stopScanBleDevice() {
        // Cancelling does not change viewState, so a Processing state set by
        // getUnconnectedDeviceList remains.
        unconnectedListJob?.cancel()
    }

    fun saveSelectedDevice(device: AAEDevice?) {
        selectedDevice = device
    }

    fun hideFailedBanner() {
        _isConnectBleDeviceFailed.value = false
    }

    fun clearBannerMessage() {
        _bannerMessage.value = ""
    }

    fun reset() {
        // Drops the last answer, so a screen that comes back does not act on it again.
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.Default)
    }

    /** The locks the cloud lists as connected to the hub, as stored here. */
    private suspend fun connectedLocks(): AuResult<List<Lock>> =
        when (val result = systemRepository.getConnectedLocks(systemId)) {
            is AuResult.Success -> {
                // Entries without a serial number are skipped, and a connected lock that is
                // missing from the local database does not appear in the result.
                val serials = result.value.mapNotNull { it.serialNumber }.toSet()
                AuResult.Success(lockRepository.locksFromDB().filter { it.serial in serials })
            }
            is AuResult.Failure -> result
        }

    private suspend fun loadZigbeeDevices(): AuResult<List<AAEDevice>> {
        // Actuators load first. If either load fails, that failure is returned and the old
        // zigbeeDevices map is kept.
        val actuators = when (val result = actuatorRepository.getWindowActuatorAndUpdate(systemId)) {
            is AuResult.Success -> result.value
            is AuResult.Failure -> return result
        }
        val remotes = when (val result = remoteRepository.getWindowActuatorRemoteAndUpdate(systemId)) {
            is AuResult.Success -> result.value
            is AuResult.Failure -> return result
        }
        val devices = actuators.map {
            // A missing serial number becomes an empty string.
            HubZigbeeDevice(it.ID, it.actuatorName, it.serialNumber.orEmpty(), AAEDeviceType.WINDOW_ACTUATOR_WA)
        } + remotes.map {
            HubZigbeeDevice(it.ID, it.remoteName, it.serialNumber.orEmpty(), AAEDeviceType.WINDOW_ACTUATOR_REMOTE)
        }
        // Remotes come after actuators in the list, so if a remote and an actuator share an id,
        // the map keeps the remote.
        zigbeeDevices = devices.associateBy { it.id }
        return AuResult.Success(devices)
    }

    /**
     * Checks the error and its direct cause only: an IOException, or one wrapped once, gives
     * NetworkError, and a deeper nesting gives OtherError.
     */
    private fun networkOrOther(error: Throwable): HubSettingException =
        if (error is IOException || error.cause is IOException) HubSettingException.NetworkError else HubSettingException.OtherError

    private fun fail(error: Throwable, cause: HubSettingException) {
        logger.error("hub $systemId: ${error.message}")
        // The message comes from the original error, while the HubSettingException tells the
        // screen which failure happened.
        _viewState.value = ViewModelResult.Failure.forEvent(error.message, cause as Throwable)
    }

    companion object {
        /**
         * One logger is shared by every instance; each line it writes names the hub's system id.
         */
        private val logger: Logger = LoggerFactory.getLogger(HubSettingViewModel::class.java)

        /** The type a Zigbee device's detail shows until its info is loaded. */
        val unknownWindowActiatorDeviceType: AAEDeviceType = AAEDeviceType.WINDOW_ACTUATOR
    }
}
