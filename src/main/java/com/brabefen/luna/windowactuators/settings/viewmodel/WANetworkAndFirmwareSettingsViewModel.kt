/*
 * Loads one device's network settings, picked by device kind, or a system's firmware-update
 * status, and publishes each outcome through a single StateFlow of ViewModelResult wrapping a
 * ViewState. Both public methods first set a Processing result on the calling thread. They then
 * run the repository call in viewModelScope on the injected IO dispatcher and replace that result
 * with Success or Failure. Both methods write the same flow, so whichever coroutine finishes last
 * decides what collectors see. Settings results keep the event tag naming their request, while the
 * update check's success carries no tag.
 */
package com.brabefen.luna.windowactuators.settings.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.ota.OtaComponentStatus
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuatorSettings
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHubSettings
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorRemoteSettings
import com.brabefen.luna.windowactuators.repository.WindowActuatorOtaRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * A device's network page (the hub's Wi-Fi, a remote's or actuator's radio address) and whether the system has a
 * firmware update waiting or under way.
 */
@HiltViewModel
class WANetworkAndFirmwareSettingsViewModel @Inject constructor(
    private val settingsRepository: WindowActuatorSettingsRepository,
    private val otaRepository: WindowActuatorOtaRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * Initialization is the value before any call. Each other subclass carries the payload of one
     * kind of request, and the screen tells the results apart by subclass.
     */
    sealed class ViewState {
        object Initialization : ViewState()
        data class HubSettingsData(val hubSettings: WindowActuatorHubSettings) : ViewState()
        data class RemoteSettingsData(val remoteSettings: WindowActuatorRemoteSettings) : ViewState()
        data class ActuatorSettingsData(val actuatorSettings: WindowActuatorActuatorSettings) : ViewState()
        data class OtaAvailability(val otaAvailable: Boolean, val otaUpgrading: Boolean) : ViewState()
    }

    /**
     * Only this class writes the flow. It starts as an initialization success so that a new
     * collector gets a value at once, before any request runs.
     */
    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(
        ViewModelResult.Success.forInitialization(ViewState.Initialization)
    )
    /**
     * Read-only view of the same flow, so screens can collect it but not set it.
     */
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    /** The settings of device [deviceId] of system [systemId], by its kind; other kinds have no network page. */
    fun getWASettings(systemId: String?, deviceId: String?, deviceType: AAEDeviceType?) {
        // A null id is not rejected here; it becomes an empty string that is still passed to the
        // repository.
        val system = systemId.orEmpty()
        val device = deviceId.orEmpty()
        // The tag chosen here also labels the Processing, Success and Failure results. Any other
        // kind, null included, returns before the Processing step, so the state stays exactly as
        // it was.
        val tag = when (deviceType) {
            AAEDeviceType.WINDOW_ACTUATOR_HUB -> "get_window_actuator_hub_settings"
            AAEDeviceType.WINDOW_ACTUATOR_REMOTE -> "get_window_actuator_remote_settings"
            AAEDeviceType.WINDOW_ACTUATOR_WA -> "get_window_actuator_actuator_settings"
            else -> return
        }
        // Set before the launch so the screen sees the loading state for this tag at once, even
        // before the dispatcher runs the request.
        _viewState.value = ViewModelResult.Processing.forEvent(tag)
        viewModelScope.launch(dispatcher) {
            // This branches on deviceType a second time to pick the repository call. Its else
            // branch is only reached by WINDOW_ACTUATOR_WA, because every other kind already
            // returned above.
            val result: AuResult<ViewState> = when (deviceType) {
                // flatMap wraps the loaded settings in the matching ViewState, so all three
                // branches produce an AuResult<ViewState> that one when can map.
                AAEDeviceType.WINDOW_ACTUATOR_HUB -> settingsRepository.getWindowActuatorHubSettings(system, device).flatMap { AuResult.Success(ViewState.HubSettingsData(it)) }
                AAEDeviceType.WINDOW_ACTUATOR_REMOTE -> settingsRepository.getWindowActuatorRemoteSettings(system, device).flatMap { AuResult.Success(ViewState.RemoteSettingsData(it)) }
                else -> settingsRepository.getWindowActuatorActuatorSettings(system, device).flatMap { AuResult.Success(ViewState.ActuatorSettingsData(it)) }
            }
            // The failure message names the device id, which is an empty string when the caller
            // passed null.
            _viewState.value = when (result) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(result.value, tag)
                is AuResult.Failure -> ViewModelResult.Failure.forEvent("loading $device failed", result.error, tag)
            }
        }
    }

    /** Whether a device of system [systemId] has an update waiting, or one under way. */
    fun checkingForUpdates(systemId: String) {
        // The same "check_ota" tag is reused by the failure result below.
        _viewState.value = ViewModelResult.Processing.forEvent("check_ota")
        viewModelScope.launch(dispatcher) {
            // The status request is scoped to the whole system, not to one device.
            _viewState.value = when (val status = otaRepository.getWaOtaStatus(systemId)) {
                is AuResult.Failure -> ViewModelResult.Failure.forEvent("checking $systemId for updates failed", status.error, "check_ota")
                is AuResult.Success -> {
                    // All devices' chip statuses are merged into one list, and a device whose
                    // chips are null or empty adds nothing. For example, devices with chips
                    // [PENDING] and null give [PENDING], so available is true and upgrading is
                    // false. An empty device list makes both flags false.
                    val chips = status.value.devicesOTAStatus.flatMap { it.chips.orEmpty() }.map { it.status }
                    // Unlike the Processing and Failure results of this method, this success
                    // carries no event tag.
                    ViewModelResult.Success.forEvent(
                        ViewState.OtaAvailability(
                            otaAvailable = OtaComponentStatus.PENDING in chips,
                            otaUpgrading = OtaComponentStatus.UPDATING in chips,
                        )
                    )
                }
            }
        }
    }
}
