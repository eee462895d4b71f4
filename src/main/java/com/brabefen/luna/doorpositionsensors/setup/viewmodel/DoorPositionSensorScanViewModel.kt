/*
 * Runs one Bluetooth scan for door position sensors and, alongside it, fetches the sensor's
 * product image. Both start in init on the IO dispatcher. scan() keeps the serials from the latest
 * scan callback. It then either waits up to the window for the wanted serial or listens for the
 * whole window, cancels the scan, and settles on one ViewState from what it heard. onCleared
 * cancels the scan as well, in case the view model goes away before the window ends.
 */
package com.brabefen.luna.doorpositionsensors.setup.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.utils.AuResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.slf4j.LoggerFactory

/**
 * Looks for the door position sensor nearby over Bluetooth as soon as it is made. With a serial number given (from
 * its QR code) the scan waits for that sensor; without one it listens for [SCAN_WINDOW_MILLIS] and takes the one
 * sensor it heard. None heard is [ViewState.NoDevicesFound], several [ViewState.MultipleDevicesFound].
 */
@HiltViewModel(assistedFactory = DoorPositionSensorScanViewModelFactory::class)
class DoorPositionSensorScanViewModel @AssistedInject constructor(
    @Assisted private val doorPositionSensorSerialNumber: String,
    private val deviceResourceRepository: DeviceResourceRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * Scanning is the starting value and stays until scan() returns.
     */
    sealed class ViewState {
        object Scanning : ViewState()
        object Success : ViewState()
        object NoDevicesFound : ViewState()
        object MultipleDevicesFound : ViewState()
    }

    data class UiState(
        val viewState: ViewState = ViewState.Scanning,
        val doorPositionSensorSerialNumber: String = "",
        val productImageUrl: String? = null
    )

    /**
     * Starts with the serial the factory was given. When that serial is "", a single sensor heard
     * during the scan replaces it.
     */
    private val mutableUiState = MutableStateFlow(UiState(doorPositionSensorSerialNumber = doorPositionSensorSerialNumber))
    val uiState: StateFlow<UiState> = mutableUiState.asStateFlow()

    private val bluetoothManager = BrabeFenBluetoothManager.getInstance()

    /**
     * The two coroutines are independent, so a slow image request does not delay the scan. A
     * failed image request just leaves productImageUrl null.
     */
    init {
        viewModelScope.launch(dispatcher) {
            val response = deviceResourceRepository.getDeviceResourcesCoroutine(
                UniversalDeviceId.RABJERG.value, doorPositionSensorSerialNumber, null
            )
            if (response is AuResult.Success) {
                mutableUiState.update { it.copy(productImageUrl = response.value.mainImageUrls?.productImage) }
            }
        }
        viewModelScope.launch(dispatcher) { scan() }
    }

    private suspend fun scan() {
        // With Bluetooth off, the scan never starts and the result is NoDevicesFound at once.
        if (BrabeFenBluetoothManager.isBleDisabled()) {
            LOG.warn("Bluetooth is off: no door position sensor can be found")
            mutableUiState.update { it.copy(viewState = ViewState.NoDevicesFound) }
            return
        }
        // An empty serial means "any sensor", which switches scan() to listening for the full
        // window.
        val wanted = doorPositionSensorSerialNumber.takeIf { it.isNotEmpty() }
        // Each callback replaces the set rather than adding to it, and results without a serial
        // are dropped. A state flow is used so that first() below can suspend until a matching set
        // arrives.
        val heard = MutableStateFlow<Set<String>>(emptySet())
        bluetoothManager.scanForDevices(BrabeFenBluetoothManager.ScanOptions.AllDoorPositionSensors { results ->
            heard.value = results.mapNotNull { it.doorPositionSensorSerialNumber }.toSet()
        })
        // With a wanted serial, this returns as soon as a reported set contains it, so a match
        // ends the scan early. If the serial is not heard within 10_000 ms, withTimeoutOrNull
        // returns null and wantedHeard is false.
        val wantedHeard = wanted != null && withTimeoutOrNull(SCAN_WINDOW_MILLIS) { heard.first { wanted in it } } != null
        // Without a wanted serial, the full window always runs, giving every nearby sensor time to
        // report.
        if (wanted == null) delay(SCAN_WINDOW_MILLIS)
        // The scan is stopped before the final set is read, so no callback changes it afterwards.
        bluetoothManager.cancelScan()

        // Example: a last set of {"A","B"} gives MultipleDevicesFound, {"A"} gives Success with
        // serial "A", and {} gives NoDevicesFound.
        val serials = heard.value
        mutableUiState.update {
            when {
                // When a serial was wanted, other sensors heard are ignored.
                wanted != null -> if (wantedHeard) it.copy(viewState = ViewState.Success) else it.copy(viewState = ViewState.NoDevicesFound)
                serials.isEmpty() -> it.copy(viewState = ViewState.NoDevicesFound)
                serials.size > 1 -> it.copy(viewState = ViewState.MultipleDevicesFound)
                else -> it.copy(viewState = ViewState.Success, doorPositionSensorSerialNumber = serials.single())
            }
        }
    }

    /** The manager outlives this view model: a scan still running must not call back into it. */
    override fun onCleared() {
        // The scan is cancelled after super.onCleared, in case it is still running.
        super.onCleared()
        bluetoothManager.cancelScan()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DoorPositionSensorScanViewModel::class.java)

        /** How long the scan listens for sensors nearby. */
        const val SCAN_WINDOW_MILLIS = 10_000L
    }
}
