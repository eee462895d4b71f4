package com.brabefen.luna.windowactuators.setup.viewmodel

import androidx.lifecycle.ViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The hub setup's typed network name (a network that does not show its name). */
@HiltViewModel
class WindowActuatorWifiNameViewModel @Inject constructor() : ViewModel() {

    sealed class ViewState {
        object Initialization : ViewState()
        data class WifiNameData(val wifiName: String) : ViewState()
    }

    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(ViewModelResult.Success.forInitialization(ViewState.Initialization))
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    /** A blank name goes nowhere; the name is passed on as typed. */
    fun continueWithWifiName(name: String) {
        if (name.isBlank()) return
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.WifiNameData(name))
    }

    fun reset() {
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.Initialization)
    }
}
