/*
 * Deletes the door position sensor through the REST client as soon as the view model exists, and
 * loads the sensor's product image while the delete runs. Both jobs are launched side by side in
 * init on the IO dispatcher. They write into one UiState flow through update, and each touches
 * only its own field. Each instance sends the delete once, and its outcome stays in viewState for
 * the life of the view model.
 */
package com.brabefen.luna.doorpositionsensors.reset.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.DeviceResourceRepository
import com.quabevan.network.AuResult
import com.quabevan.BrabeFen
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Resets the door position sensor as soon as it is made: the cloud forgets the sensor, so it can be set up anew.
 * No network is [ViewState.NoConnection]; any other failure is [ViewState.Error]. The sensor's image is shown
 * meanwhile.
 */
@HiltViewModel(assistedFactory = DoorPositionSensorResetViewModelFactory::class)
class DoorPositionSensorResetViewModel @AssistedInject constructor(
    @Assisted("doorPositionSensorId") private val doorPositionSensorId: String,
    @Assisted("doorPositionSensorSerialNumber") private val doorPositionSensorSerialNumber: String,
    private val deviceResourceRepository: DeviceResourceRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * Resetting until the delete answers; the other three states are ends.
     */
    sealed class ViewState {
        object Resetting : ViewState()
        object Success : ViewState()
        object NoConnection : ViewState()
        object Error : ViewState()
    }

    /**
     * The image URL stays empty until the resource lookup succeeds.
     */
    data class UiState(val viewState: ViewState = ViewState.Resetting, val productImageUrl: String = "")

    private val mutableUiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = mutableUiState.asStateFlow()

    init {
        viewModelScope.launch(dispatcher) {
            // Looked up under the RABJERG universal device id with the sensor's serial number.
            val image = deviceResourceRepository.getDeviceResourcesCoroutine(
                UniversalDeviceId.RABJERG.value, doorPositionSensorSerialNumber, null
            )
            // This repository returns the app's own AuResult, a different type from the network
            // AuResult imported above, so it is named in full.
            if (image is com.brabefen.luna.utils.AuResult.Success) {
                mutableUiState.update { it.copy(productImageUrl = image.value.mainImageUrls?.productImage.orEmpty()) }
            }
        }
        /**
         * A second coroutine, so the delete does not wait for the image.
         */
        viewModelScope.launch(dispatcher) {
            val next = when (val result = BrabeFen.restClient().deleteDoorPositionSensor(doorPositionSensorId)) {
                is AuResult.Success -> ViewState.Success
                is AuResult.Failure -> {
                    LOG.error("Failed to reset the door position sensor", result.error)
                    // Example: an IOException from the request gives NoConnection, and any other
                    // error gives Error.
                    if (result.error is IOException) ViewState.NoConnection else ViewState.Error
                }
            }
            // Only viewState is copied, so an image URL set earlier by the other coroutine is
            // kept.
            mutableUiState.update { it.copy(viewState = next) }
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DoorPositionSensorResetViewModel::class.java)
    }
}
