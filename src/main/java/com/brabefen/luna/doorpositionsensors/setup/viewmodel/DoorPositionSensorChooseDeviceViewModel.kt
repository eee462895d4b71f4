/*
 * Reads the stored smart openers that are still free for a sensor exactly once, during
 * construction and on the thread that creates the view model. It turns the outcome into one
 * ViewState. Nothing refreshes the list afterwards.
 */
package com.brabefen.luna.doorpositionsensors.setup.viewmodel

import androidx.lifecycle.ViewModel
import com.brabefen.luna.doorpositionsensors.utils.getAvailableSmartOpeners
import com.brabefen.luna.ui.common.DeviceItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.slf4j.LoggerFactory

/**
 * The devices a door position sensor can be set up on: the user's smart openers that have no sensor yet,
 * looked up once when the screen opens.
 */
class DoorPositionSensorChooseDeviceViewModel : ViewModel() {

    /**
     * Init is only the flow's first value. The init block replaces it before the constructor
     * returns, so observers see the lookup's result from the start.
     */
    sealed class ViewState {
        object Init : ViewState()
        object NoAvailableDevices : ViewState()
        data class AvailableDevices(val devices: List<DeviceItem>) : ViewState()
        data class Error(val error: Throwable) : ViewState()
    }

    data class UiState(val viewState: ViewState = ViewState.Init)

    private val mutableUiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = mutableUiState.asStateFlow()

    init {
        /**
         * runCatching turns any exception from the query into Error. Otherwise, an empty list
         * gives NoAvailableDevices, and a list of one or more devices gives AvailableDevices with
         * all of them.
         */
        val viewState = runCatching { getAvailableSmartOpeners() }.fold(
            onSuccess = { devices ->
                if (devices.isEmpty()) ViewState.NoAvailableDevices else ViewState.AvailableDevices(devices)
            },
            onFailure = { error ->
                LOG.error("Could not read the smart openers", error)
                ViewState.Error(error)
            }
        )
        mutableUiState.value = UiState(viewState)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DoorPositionSensorChooseDeviceViewModel::class.java)
    }
}
