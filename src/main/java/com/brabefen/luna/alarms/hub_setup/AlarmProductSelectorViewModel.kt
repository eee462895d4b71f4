package com.brabefen.luna.alarms.hub_setup

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.alarms.AlarmBleManager
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.slf4j.LoggerFactory

/**
 * The hub kits of the product selector: the user's alarms that have no house yet, each found by its hub's serial
 * number, read over Bluetooth from the hubs nearby ([scanForAvailableHubs]) or typed in ([onTextChange]).
 */
@HiltViewModel
class AlarmProductSelectorViewModel @Inject constructor(
    private val alarmRepository: AlarmRepository,
    private val deviceResourceRepository: DeviceResourceRepository,
    @ApplicationContext private val context: Context,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /** What the page shows: whether a scan runs, whether the serial number field is open, and the kits found. */
    data class ScanningState(
        val scanning: Boolean = false,
        val searching: Boolean = false,
        val searchText: String = "",
        val hubKits: List<AlarmHub> = emptyList(),
    )

    private val _scanningState = MutableStateFlow(ScanningState())
    val scanningState: StateFlow<ScanningState> = _scanningState.asStateFlow()

    private val _deviceResources = MutableStateFlow(DeviceResourcesResponse.default())
    val deviceResources: StateFlow<DeviceResourcesResponse> = _deviceResources.asStateFlow()

    /** Reading it loads the alarm hub's resources (its picture) into [deviceResources]. */
    val alarmHubResources: Job
        get() = viewModelScope.launch(dispatcher) {
            val result = deviceResourceRepository.getDeviceResourcesCoroutine(UniversalDeviceId.ALARM.value, null, null, false)
            if (result is AuResult.Success) _deviceResources.value = result.value
        }

    private var kits: List<AlarmHub>? = null

    private suspend fun hubKits(): List<AlarmHub> = kits ?: when (val result = alarmRepository.getUserAlarms()) {
        is AuResult.Success -> result.value.filter { it.houseId.isBlank() }.also { kits = it }
        is AuResult.Failure -> emptyList<AlarmHub>().also { logger.error("Failed to load the user's alarms", result.error) }
    }

    fun onSearchTextFieldClick() {
        _scanningState.update { it.copy(searching = true) }
    }

    /** The kits whose hub's serial number holds [text]. */
    fun onTextChange(text: String) {
        _scanningState.update { it.copy(searchText = text) }
        viewModelScope.launch(dispatcher) {
            val found = hubKits().filter { text.isNotBlank() && it.serial.contains(text.trim(), ignoreCase = true) }
            _scanningState.update { if (it.searchText == text) it.copy(hubKits = found) else it }
        }
    }

    /** Listens for hubs nearby for [SCAN_WINDOW_MILLIS]; each hub's serial number is read over its link. */
    fun scanForAvailableHubs() {
        val manager = BrabeFenBluetoothManager.getInstance()
        _scanningState.update { it.copy(scanning = true, searching = false, searchText = "", hubKits = emptyList()) }
        val heard = mutableSetOf<String>()
        manager.scanForDevices(BrabeFenBluetoothManager.ScanOptions.AllAlarmHubs { results ->
            results.filter { heard.add(it.device.address) }.forEach { result ->
                viewModelScope.launch(dispatcher) {
                    val serial = withTimeoutOrNull(SCAN_WINDOW_MILLIS) {
                        runCatching { AlarmBleManager(result.device.address).getSerialNumberFromBleDevice(result.device, context) }.getOrNull()
                    }
                    val kit = hubKits().firstOrNull { it.serial == serial } ?: return@launch
                    _scanningState.update { it.copy(hubKits = it.hubKits + kit) }
                }
            }
        })
        viewModelScope.launch {
            delay(SCAN_WINDOW_MILLIS)
            manager.cancelScan()
            _scanningState.update { it.copy(scanning = false) }
        }
    }

    /** The manager outlives this view model: a scan still running must not call back into it. */
    override fun onCleared() {
        super.onCleared()
        BrabeFenBluetoothManager.getInstance().cancelScan()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(AlarmProductSelectorViewModel::class.java)

        /** How long the scan listens for hubs nearby. */
        const val SCAN_WINDOW_MILLIS = 10_000L
    }
}
