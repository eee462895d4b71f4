/*
 * Loads one door position sensor through the cloud REST client and keeps everything the settings
 * page shows in a single state flow. A caller starts each load with getDoorPositionSensorInfo. On
 * success, the sensor's serial, mode (mapped through toAppMode), firmware and battery replace the
 * matching fields, and isLoaded becomes true. On failure, the error is only logged and the state
 * keeps its previous values. Until the first successful load, every field holds a placeholder
 * default, so the page should check isLoaded before showing them.
 */
package com.brabefen.luna.doorpositionsensors.settings.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorBatteryInfoResponse
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorMode
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorSettings
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorUxCapabilitiesResponse
import com.quabevan.network.AuResult
import com.quabevan.BrabeFen
import com.quabevan.base.device.communication.model.DoorPositionSensorMode as SensorMode
import com.quabevan.model.data.capabilities.BatteryLevelVisualization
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

/**
 * The door position sensor's settings page: its serial number, opening mode, firmware and battery as the server
 * has them, reloaded by [getDoorPositionSensorInfo]. The sensor's answer says nothing of how to show its battery, so
 * it shows as a level with its icon.
 */
@HiltViewModel(assistedFactory = DoorPositionSensorSettingsViewModelFactory::class)
class DoorPositionSensorSettingsViewModel @AssistedInject constructor(
    @Assisted private val doorPositionSensorId: String,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * The defaults are placeholders, not sensor data: tilt mode, battery level 0 with an empty
     * state, and empty strings. getDoorPositionSensorInfo never touches uxCapabilities, so it
     * always keeps this default.
     */
    data class UiState(
        val serialNumber: String = "",
        val doorPositionSensorSettings: DoorPositionSensorSettings = DoorPositionSensorSettings(DoorPositionSensorMode.TILT),
        val currentFirmwareVersion: String = "",
        val batteryInfo: DoorPositionSensorBatteryInfoResponse = DoorPositionSensorBatteryInfoResponse(0, ""),
        val uxCapabilities: DoorPositionSensorUxCapabilitiesResponse = DoorPositionSensorUxCapabilitiesResponse(
            BatteryLevelVisualization.NONE, true
        ),
        val isLoaded: Boolean = false
    )

    /**
     * Only this class writes the state; callers read it through the read-only view on the next
     * line.
     */
    private val mutableUiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = mutableUiState.asStateFlow()

    /**
     * Each call launches a new request and does not cancel earlier ones. If two calls overlap,
     * both write, and the request that finishes last decides the state.
     */
    fun getDoorPositionSensorInfo() {
        /**
         * The request runs on the injected IO dispatcher inside viewModelScope, so it is cancelled
         * when the view model is cleared.
         */
        viewModelScope.launch(dispatcher) {
            when (val result = BrabeFen.restClient().getDoorPositionSensor(doorPositionSensorId)) {
                is AuResult.Success -> {
                    val sensor = result.value
                    // update copies the current state, so fields this load does not set keep their
                    // values. A null firmware version is stored as "".
                    mutableUiState.update {
                        it.copy(
                            serialNumber = sensor.serialNumber,
                            doorPositionSensorSettings = DoorPositionSensorSettings(sensor.settings.mode.toAppMode()),
                            currentFirmwareVersion = sensor.currentFirmwareVersion.orEmpty(),
                            batteryInfo = DoorPositionSensorBatteryInfoResponse(sensor.batteryInfo.level, sensor.batteryInfo.state),
                            isLoaded = true
                        )
                    }
                }
                is AuResult.Failure -> LOG.error("Failed to load door position sensor REDACTED", result.error)
            }
        }
    }

    /**
     * toAppMode is public, so other code can use it as well as the load above.
     */
    companion object {
        /** The sensor library's mode as the app names it: a sensor that is not on magnet detects by tilt. */
        fun SensorMode.toAppMode(): DoorPositionSensorMode =
            if (this == SensorMode.Magnet) DoorPositionSensorMode.MAGNET else DoorPositionSensorMode.TILT

        private val LOG = LoggerFactory.getLogger(DoorPositionSensorSettingsViewModel::class.java)
    }
}
