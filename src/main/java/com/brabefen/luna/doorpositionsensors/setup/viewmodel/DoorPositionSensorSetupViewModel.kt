/*
 * Associates a door position sensor with a smart opener in the cloud and loads the sensor's
 * product image. Both start from init as separate coroutines on the IO dispatcher. setUp reads the
 * stored lock by deviceId, builds the association request from the lock's house, the lock's name
 * and the chosen mode, and sends it through the REST client. Success stores the first-time flag in
 * dataStore and publishes the sensor id the cloud returned. A missing stored lock or a failed
 * request publishes Error.
 */
package com.brabefen.luna.doorpositionsensors.setup.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.doorpositionsensors.model.AssociateDoorPositionSensorWithDeviceRequest
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorMode
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorSettings
import com.brabefen.luna.doorpositionsensors.utils.DoorPositionSensorDataStore
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.AuResult
import com.quabevan.BrabeFen
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import com.quabevan.network.AuResult as RestResult

/**
 * Sets the door position sensor up on the device (a smart opener, by its lock id) as soon as it is made: the cloud
 * puts the sensor on the lock in the lock's house, at the lock's door, in the chosen mode. Once set up, the lock
 * screen tells the user once that the sensor is getting ready.
 */
@HiltViewModel(assistedFactory = DoorPositionSensorSetupViewModelFactory::class)
class DoorPositionSensorSetupViewModel @AssistedInject constructor(
    @Assisted("deviceId") private val deviceId: String,
    @Assisted("doorPositionSensorSerialNumber") private val doorPositionSensorSerialNumber: String,
    @Assisted private val mode: DoorPositionSensorMode,
    @Assisted private val dataStore: DoorPositionSensorDataStore,
    private val lockRepository: LockRepository,
    private val deviceResourceRepository: DeviceResourceRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * Init stays until setUp finishes. Success carries the id the cloud assigned together with the
     * serial that was set up.
     */
    sealed class ViewState {
        object Init : ViewState()
        data class Success(val doorPositionSensorId: String, val doorPositionSensorSerialNumber: String) : ViewState()
        object Error : ViewState()
    }

    data class UiState(val viewState: ViewState = ViewState.Init, val productImageUrl: String? = null)

    private val mutableUiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = mutableUiState.asStateFlow()

    /**
     * The image is looked up by the sensor's serial. If the lookup fails, productImageUrl stays
     * null.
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
        /**
         * Setup runs independently of the image request, so neither waits for the other.
         */
        viewModelScope.launch(dispatcher) { setUp() }
    }

    private suspend fun setUp() {
        // Setup needs the lock to be stored locally. Without it, no request is sent.
        val lock = lockRepository.lockFromDB(deviceId)
        if (lock == null) {
            LOG.error("No smart opener to set the door position sensor up on")
            mutableUiState.update { it.copy(viewState = ViewState.Error) }
            return
        }
        // A lock with no house id or name sends "" instead of failing. The lock's name becomes the
        // sensor's location.
        val request = AssociateDoorPositionSensorWithDeviceRequest(
            lockID = deviceId,
            serialNumber = doorPositionSensorSerialNumber,
            houseID = lock.houseID.orEmpty(),
            location = lock.name.orEmpty(),
            settings = DoorPositionSensorSettings(mode)
        )
        when (val result = BrabeFen.restClient().associateDoorPositionSensor(request)) {
            is RestResult.Success -> {
                // The flag is written before the state turns to Success. SharedPreferences apply
                // updates memory at once, so a screen reacting to Success already finds the flag
                // set.
                dataStore.setIsFirstTimeAfterPairing(doorPositionSensorSerialNumber, true)
                mutableUiState.update {
                    it.copy(viewState = ViewState.Success(result.value.doorPositionSensorId, doorPositionSensorSerialNumber))
                }
            }
            is RestResult.Failure -> {
                // A failed request is logged with its error and ends in Error, with no further
                // attempt.
                LOG.error("Could not set the door position sensor up", result.error)
                mutableUiState.update { it.copy(viewState = ViewState.Error) }
            }
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DoorPositionSensorSetupViewModel::class.java)
    }
}
