/*
 * Runs the firmware check behind the CHECK route: two chained REST calls decide whether a newer
 * version exists, and the result is published as one UiState flow. At construction, one coroutine
 * loads the sensor's product image through the device resource repository while checkForUpdate
 * starts the check beside it. Both write into the same state through update and copy only their
 * own field, so neither overwrites the other. checkForUpdate can be called again, and each call
 * resets the state to Init before asking. The assisted factory at the end supplies the id and
 * serial number.
 */
package com.brabefen.luna.doorpositionsensors.ota.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.utils.AuResult
import com.quabevan.network.AuResult as RestResult
import com.quabevan.network.BrabeFenRESTClient
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Asks the cloud whether a newer firmware exists for the sensor: it reads the sensor's current
 * version, then the latest firmware for that version. A version equal to the current one (or none)
 * means up to date.
 */
@HiltViewModel(assistedFactory = DoorPositionSensorFirmwareUpdateCheckViewModelFactory::class)
class DoorPositionSensorFirmwareUpdateCheckViewModel @AssistedInject constructor(
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    private val client: BrabeFenRESTClient,
    private val deviceResourceRepository: DeviceResourceRepository,
    @Assisted("id") private val doorPositionSensorId: String,
    @Assisted("serial") private val doorPositionSensorSerialNumber: String,
) : ViewModel() {

    /**
     * Init while asking, Available with the version to offer, NotAvailable when up to date, and
     * Error with the failure's cause.
     */
    sealed class ViewState {
        data object Init : ViewState()
        data class Available(val firmwareVersion: String) : ViewState()
        data object NotAvailable : ViewState()
        data class Error(val error: Throwable) : ViewState()
    }

    /**
     * productImageUrl stays empty until the resource lookup succeeds.
     */
    data class UiState(val viewState: ViewState = ViewState.Init, val productImageUrl: String = "")

    private val state = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = state.asStateFlow()

    init {
        viewModelScope.launch(dispatcher) {
            // The sensor's resources are looked up under the RABJERG universal device id with its
            // serial number; this repository returns the app's own AuResult, not the network one
            // imported as RestResult.
            val resources = deviceResourceRepository.getDeviceResourcesCoroutine(
                UniversalDeviceId.RABJERG.value, doorPositionSensorSerialNumber, null
            )
            if (resources is AuResult.Success) {
                // A missing image URL is stored as empty, and a failed lookup leaves the state as
                // it was, so the check goes on without the image.
                state.update { it.copy(productImageUrl = resources.value.mainImageUrls?.productImage ?: "") }
            }
        }
        /**
         * Launched separately, so the check does not wait for the image lookup.
         */
        checkForUpdate()
    }

    fun checkForUpdate() {
        viewModelScope.launch(dispatcher) {
            // Init first, so a repeated call shows the screen as busy again.
            state.update { it.copy(viewState = ViewState.Init) }
            val viewState = when (val sensor = client.getDoorPositionSensor(doorPositionSensorId)) {
                is RestResult.Failure -> ViewState.Error(sensor.error)
                is RestResult.Success -> {
                    // A sensor with no version on record asks for update info against an empty
                    // current version.
                    val current = sensor.value.currentFirmwareVersion.orEmpty()
                    // This call runs only after the first succeeds, because the update info is
                    // asked for relative to the current version.
                    when (val info = client.getDoorPositionSensorFirmwareUpdateInfo(doorPositionSensorId, current)) {
                        is RestResult.Failure -> ViewState.Error(info.error)
                        is RestResult.Success -> {
                            val latest = info.value.updateInfo?.version
                            // Example: current A and latest B give Available(B); a latest equal to
                            // A, null or blank gives NotAvailable.
                            if (latest.isNullOrBlank() || latest == current) ViewState.NotAvailable
                            else ViewState.Available(latest)
                        }
                    }
                }
            }
            // Only errors are logged; a failure of either call ends here with its own cause.
            if (viewState is ViewState.Error) logger.error("Firmware check of sensor $doorPositionSensorId failed", viewState.error)
            state.update { it.copy(viewState = viewState) }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(DoorPositionSensorFirmwareUpdateCheckViewModel::class.java)
    }
}

@AssistedFactory
interface DoorPositionSensorFirmwareUpdateCheckViewModelFactory {
    fun create(
        @Assisted("id") doorPositionSensorId: String,
        @Assisted("serial") doorPositionSensorSerialNumber: String,
    ): DoorPositionSensorFirmwareUpdateCheckViewModel
}
