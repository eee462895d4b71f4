/*
 * Drives the screen that switches a door position sensor between tilt and magnet detection, and
 * publishes everything it shows as one UiState flow. Construction loads the sensor's mode from the
 * REST client into both savedMode and the UI. The screen then reports each choice through
 * updateOpeningModeState and asks updateEnableSaveButton to compare that choice with savedMode.
 * Saving sends the choice, records it as savedMode on success and moves viewState to Calibration,
 * Success or Error. From Error, onTryAgain starts over. Network work runs on the injected IO
 * dispatcher inside viewModelScope, so it is cancelled when the view model is cleared.
 */
package com.brabefen.luna.doorpositionsensors.openingstyle.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorMode
import com.brabefen.luna.doorpositionsensors.settings.viewmodel.DoorPositionSensorSettingsViewModel.Companion.toAppMode
import com.quabevan.network.AuResult
import com.quabevan.BrabeFen
import com.quabevan.base.device.communication.model.DoorPositionSensorMode as SensorMode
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
 * Changes how the door position sensor detects the door. The sensor's present mode is loaded first; Save is
 * enabled once another mode is chosen. A sensor set to tilt is calibrated next (when asked to), one set to
 * magnet is done.
 */
@HiltViewModel(assistedFactory = DoorPositionSensorOpeningStyleViewModelFactory::class)
class DoorPositionSensorOpeningStyleViewModel @AssistedInject constructor(
    @Assisted("doorPositionSensorId") private val doorPositionSensorId: String,
    @Assisted("doorPositionSensorSerialNumber") val doorPositionSensorSerialNumber: String,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * The screen's steps: Calibration is reached only by a tilt save with calibration asked for,
     * and Error by any failed load or save.
     */
    enum class ViewState { ChangeOpeningStyle, Calibration, Success, Error }

    /**
     * The defaults are what the screen shows before the load returns: tilt, Save off and the
     * spinner on.
     */
    data class UiState(
        val viewState: ViewState = ViewState.ChangeOpeningStyle,
        val openingStyle: DoorPositionSensorMode = DoorPositionSensorMode.TILT,
        val enableSaveButton: Boolean = false,
        val showSpinner: Boolean = true
    )

    private val mutableUiState = MutableStateFlow(UiState())
    /**
     * A read-only view of the state; every change goes through update, so each copy is built from
     * the latest value.
     */
    val uiState: StateFlow<UiState> = mutableUiState.asStateFlow()

    /** The mode the sensor has on the server. */
    private var savedMode: DoorPositionSensorMode? = null

    init {
        // Started at construction, so the spinner from the default state turns off once the server
        // answers.
        loadMode()
    }

    private fun loadMode() {
        viewModelScope.launch(dispatcher) {
            when (val result = BrabeFen.restClient().getDoorPositionSensor(doorPositionSensorId)) {
                is AuResult.Success -> {
                    // toAppMode, from the settings view model's companion, maps the server's
                    // settings mode to the app's enum.
                    val mode = result.value.settings.mode.toAppMode()
                    // Kept apart from the UI state, so later choices can be compared with what the
                    // server holds.
                    savedMode = mode
                    mutableUiState.update { it.copy(openingStyle = mode, showSpinner = false) }
                }
                is AuResult.Failure -> {
                    LOG.error("Failed to load the sensor's opening style", result.error)
                    // A failed load leaves openingStyle at its default; the screen shows Error
                    // instead.
                    mutableUiState.update { it.copy(viewState = ViewState.Error, showSpinner = false) }
                }
            }
        }
    }

    fun updateOpeningModeState(mode: DoorPositionSensorMode) {
        mutableUiState.update { it.copy(openingStyle = mode) }
    }

    fun updateEnableSaveButton() {
        // Example: with MAGNET saved, choosing TILT gives true, and choosing MAGNET again gives
        // false.
        mutableUiState.update { it.copy(enableSaveButton = it.openingStyle != savedMode) }
    }

    /** Saves the chosen mode; with [calibrateTilt] a sensor now on tilt goes on to its calibration. */
    fun updateDoorPositionSensorMode(calibrateTilt: Boolean) {
        // Read before the coroutine starts, so the mode sent is the one chosen when Save was
        // pressed.
        val mode = uiState.value.openingStyle
        // Save turns off before the request is made and stays off whatever the outcome; only
        // updateEnableSaveButton turns it on again.
        mutableUiState.update { it.copy(showSpinner = true, enableSaveButton = false) }
        viewModelScope.launch(dispatcher) {
            // The app's enum is mapped to the sensor library's mode by hand; anything but MAGNET
            // becomes Tilt.
            val sensorMode = if (mode == DoorPositionSensorMode.MAGNET) SensorMode.Magnet else SensorMode.Tilt
            when (val result = BrabeFen.restClient().setDoorPositionSensorMode(doorPositionSensorId, sensorMode)) {
                is AuResult.Success -> {
                    // Updating savedMode here keeps updateEnableSaveButton comparing against the
                    // mode now on the server.
                    savedMode = mode
                    // Example: calibrateTilt true with TILT goes to Calibration, while MAGNET, or
                    // calibrateTilt false, goes to Success.
                    val next = if (calibrateTilt && mode == DoorPositionSensorMode.TILT) ViewState.Calibration else ViewState.Success
                    mutableUiState.update { it.copy(viewState = next, showSpinner = false) }
                }
                is AuResult.Failure -> {
                    LOG.error("Failed to change the sensor's opening style", result.error)
                    mutableUiState.update { it.copy(viewState = ViewState.Error, showSpinner = false) }
                }
            }
        }
    }

    /** Back to choosing the mode after an error, with the sensor's mode loaded again. */
    fun onTryAgain() {
        // The whole state returns to its defaults with the spinner on, so the screen leaves Error
        // while the mode loads again.
        mutableUiState.update { UiState() }
        loadMode()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DoorPositionSensorOpeningStyleViewModel::class.java)
    }
}
