/*
 * Runs the UPDATE route: it fetches the firmware binary from the cloud, hands it to
 * DoorPositionSensorFirmwareTransfer and turns the transfer's states into one UiState flow. The
 * work starts once, at construction, in a single coroutine on the IO dispatcher, so the steps run
 * in order: sensor lookup, binary download, then transfer. A failure of either REST call or of the
 * transfer goes through fail, which logs it and sets Error while leaving progress where it last
 * was. The version and image URL passed in are only shown and logged; the binary is chosen by the
 * sensor's current version on the server.
 */
package com.brabefen.luna.doorpositionsensors.ota.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.doorpositionsensors.ota.DoorPositionSensorFirmwareTransfer
import com.quabevan.base.device.communication.model.FirmwareUpdateImage
import com.quabevan.base.device.communication.model.FirmwareUpdateState
import com.quabevan.network.AuResult
import com.quabevan.network.BrabeFenRESTClient
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Installs [firmwareVersion] on the sensor: downloads the image the cloud serves for the sensor's
 * current version, then transfers it, publishing the transfer's progress (0..1).
 */
@HiltViewModel(assistedFactory = DoorPositionSensorFirmwareUpdateViewModelFactory::class)
class DoorPositionSensorFirmwareUpdateViewModel @AssistedInject constructor(
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    private val client: BrabeFenRESTClient,
    private val firmwareTransfer: DoorPositionSensorFirmwareTransfer,
    @Assisted("id") private val doorPositionSensorId: String,
    @Assisted("serial") private val doorPositionSensorSerialNumber: String,
    @Assisted("version") private val firmwareVersion: String,
    @Assisted("image") private val productImageUrl: String,
) : ViewModel() {

    /**
     * Updating from the start, since the work begins in init; Success and Error end it.
     */
    sealed class ViewState {
        data object Updating : ViewState()
        data object Success : ViewState()
        data class Error(val error: Throwable) : ViewState()
    }

    /**
     * progress runs from 0 to 1 as the share of the image sent.
     */
    data class UiState(
        val viewState: ViewState = ViewState.Updating,
        val firmwareVersion: String,
        val productImageUrl: String,
        val progress: Float = 0f,
    )

    private val state = MutableStateFlow(UiState(firmwareVersion = firmwareVersion, productImageUrl = productImageUrl))
    val uiState: StateFlow<UiState> = state.asStateFlow()

    init {
        /**
         * Runs once per view model, and nothing here restarts it.
         */
        viewModelScope.launch(dispatcher) { update() }
    }

    private suspend fun update() {
        // A failed lookup leaves update through fail before any download starts.
        val image = when (val sensor = client.getDoorPositionSensor(doorPositionSensorId)) {
            is AuResult.Failure -> return fail(sensor.error)
            is AuResult.Success -> {
                val current = sensor.value.currentFirmwareVersion.orEmpty()
                // The binary is keyed by the sensor's current version, just as the check asks for
                // update info.
                when (val binary = client.getDoorPositionSensorFirmwareBinary(doorPositionSensorId, current)) {
                    is AuResult.Failure -> return fail(binary.error)
                    is AuResult.Success -> binary.value.bytes().let { bytes ->
                        object : FirmwareUpdateImage(bytes.size, null) {
                            // Each call opens a fresh stream over the same downloaded bytes, so
                            // the image can be read again without a file.
                            override fun openFirmwareImageStream() = ByteArrayInputStream(bytes)
                        }
                    }
                }
            }
        }
        // collect suspends until the transfer's flow ends, which it does after its success or
        // failure state.
        firmwareTransfer.transfer(doorPositionSensorSerialNumber, image).collect { transferState ->
            when (transferState) {
                is FirmwareUpdateState.Transferring -> state.update {
                    // Example: 5120 of 20480 bytes gives 0.25; a zero size gives 0 instead of
                    // dividing by zero.
                    it.copy(progress = if (transferState.firmwareSize > 0) transferState.progress.toFloat() / transferState.firmwareSize else 0f)
                }
                // Progress is set to 1 on success, so the bar is full whatever the last
                // Transferring value was.
                FirmwareUpdateState.UpdateSuccess -> state.update { it.copy(progress = 1f, viewState = ViewState.Success) }
                is FirmwareUpdateState.UpdateFailed -> fail(transferState.error)
                // AlreadyInProgress becomes an error with its own message; Connecting, Starting
                // and other states change nothing.
                FirmwareUpdateState.AlreadyInProgress -> fail(IllegalStateException("An update of the sensor is already running"))
                else -> Unit
            }
        }
    }

    /**
     * Returns Unit, which lets update use it as the value of return in its when branches.
     */
    private fun fail(error: Throwable) {
        logger.error("Firmware update of sensor $doorPositionSensorId to $firmwareVersion failed", error)
        state.update { it.copy(viewState = ViewState.Error(error)) }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(DoorPositionSensorFirmwareUpdateViewModel::class.java)
    }
}

@AssistedFactory
interface DoorPositionSensorFirmwareUpdateViewModelFactory {
    fun create(
        @Assisted("id") doorPositionSensorId: String,
        @Assisted("serial") doorPositionSensorSerialNumber: String,
        @Assisted("version") firmwareVersion: String,
        @Assisted("image") productImageUrl: String,
    ): DoorPositionSensorFirmwareUpdateViewModel
}
