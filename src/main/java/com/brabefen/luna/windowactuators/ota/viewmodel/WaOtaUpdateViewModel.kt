/*
 * Drives the firmware update flow for one system. checkingForUpdates fetches the status once and
 * emits a navigation state. updateDevices starts the installation, then polls the status every
 * three seconds in a coroutine held in monitorJob. Every result goes out through one StateFlow of
 * ViewModelResult, so each new state replaces the last one. availableDevices, filled by the check,
 * is what updateDeviceList later sends. Polling runs until a call fails, stopOtaMonitoring or
 * clearUpdate cancels it, or the ViewModel is cleared.
 */
package com.brabefen.luna.windowactuators.ota.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.ota.OtaAvailableDevice
import com.brabefen.luna.windowactuators.model.ota.OtaComponentStatus
import com.brabefen.luna.windowactuators.model.ota.OtaStatus
import com.brabefen.luna.windowactuators.model.ota.OtaStatusDetail
import com.brabefen.luna.windowactuators.repository.WindowActuatorOtaRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * The firmware update of a window actuator system's devices: checks which devices have an update
 * pending, starts the installation and follows each device until it succeeds or fails.
 */
@HiltViewModel(assistedFactory = WaOtaUpdateViewModelFactory::class)
class WaOtaUpdateViewModel @AssistedInject constructor(
    @Assisted private val systemId: String,
    private val otaRepository: WindowActuatorOtaRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * The states the screens react to. The Goto states choose the next route, and the data states
     * carry the device lists.
     */
    sealed class ViewState {
        object Initialization : ViewState()
        object GotoUpdateList : ViewState()
        object GotoUpdating : ViewState()
        object GotoUpdateComplete : ViewState()
        object GotoFail : ViewState()
        data class ObtainUpdateDeviceList(val list: List<OtaAvailableDevice>) : ViewState()
        data class PrepareDeviceList(
            val updateList: List<OtaStatusDetail>,
            val updatedList: List<OtaStatusDetail>,
            val failedList: List<OtaStatusDetail>,
        ) : ViewState()
    }

    /**
     * Starts at Initialization, so a collector sees a value at once. Each later state replaces the
     * previous one, so a late collector sees only the latest.
     */
    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(
        ViewModelResult.Success.forInitialization(ViewState.Initialization)
    )
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    /**
     * Devices with a PENDING chip from the last successful check. Before any check the list is
     * empty, so updateDeviceList sends an empty list.
     */
    private var availableDevices: List<OtaAvailableDevice> = emptyList()

    /**
     * The polling coroutine, kept so that a second updateDevices call or stopOtaMonitoring can
     * cancel it.
     */
    private var monitorJob: Job? = null

    /** Each read sends the devices with a pending update to the screen, as ObtainUpdateDeviceList. */
    val updateDeviceList: Unit
        get() {
            // Re-emits the cached list without calling the server.
            _viewState.value = ViewModelResult.Success.forEvent(ViewState.ObtainUpdateDeviceList(availableDevices))
        }

    /** An update under way leads to UPDATING, pending ones to the list, none to the completion screen. */
    fun checkingForUpdates() {
        // Processing goes out first, so the screen can show progress while the request runs.
        _viewState.value = ViewModelResult.Processing.forEvent("checking_for_updates")
        viewModelScope.launch(dispatcher) {
            when (val result = otaRepository.getWaOtaStatus(systemId)) {
                is AuResult.Success -> {
                    val devices = result.value.devicesOTAStatus
                    // One PENDING chip is enough; a device with chips PENDING and SUCCESS still
                    // counts as available.
                    availableDevices = devices.filter { it.hasChip(OtaComponentStatus.PENDING) }
                        .map { OtaAvailableDevice(it.deviceName) }
                    // Order matters: a running update wins over pending ones. One UPDATING device
                    // plus one PENDING device leads to GotoUpdating.
                    val next = when {
                        devices.any { it.hasChip(OtaComponentStatus.UPDATING) } -> ViewState.GotoUpdating
                        availableDevices.isNotEmpty() -> ViewState.GotoUpdateList
                        else -> ViewState.GotoUpdateComplete
                    }
                    _viewState.value = ViewModelResult.Success.forEvent(next)
                }
                is AuResult.Failure -> {
                    LOG.error("checking for window actuator updates failed: ${result.error}")
                    // A failed check goes out as a Failure carrying the error's message and the
                    // error, not as GotoFail.
                    _viewState.value = ViewModelResult.Failure.forEvent(result.error.message, result.error)
                }
            }
        }
    }

    /** Starts the installation, then reports every few seconds which devices are done or failed. */
    fun updateDevices(forceUpdate: Boolean) {
        // Cancels any earlier poll, so only one loop writes states at a time.
        stopOtaMonitoring()
        monitorJob = viewModelScope.launch(dispatcher) {
            // The status answered by the start call is published first, before any delay.
            var result = otaRepository.startWaOta(systemId, forceUpdate)
            while (isActive) {
                when (val current = result) {
                    is AuResult.Success -> publish(current.value)
                    is AuResult.Failure -> {
                        LOG.error("window actuator update failed: ${current.error}")
                        // A failed start or poll is sent as a successful GotoFail event, so the
                        // screen navigates instead of showing an error. The loop then ends.
                        _viewState.value = ViewModelResult.Success.forEvent(ViewState.GotoFail)
                        return@launch
                    }
                }
                // With 3000 ms, a status published at the start is refreshed about 3, 6 and 9
                // seconds later. Each wait begins only after the previous call has returned.
                delay(POLL_PERIOD_MS)
                result = otaRepository.getWaOtaStatus(systemId)
            }
        }
    }

    fun stopOtaMonitoring() {
        // Does nothing when no job is running. Clearing the field drops the reference to the
        // cancelled job.
        monitorJob?.cancel()
        monitorJob = null
    }

    fun reset() {
        // Returning to Initialization keeps a re-entered screen from acting on a stale Goto event.
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.Initialization)
    }

    /**
     * Leaving the updating screen: the monitoring stops and the state starts over. Not named clear():
     * the build sees ViewModel's internal final clear(), which a clear() here would override.
     */
    fun clearUpdate() {
        // The poll stops before the reset, so it cannot overwrite Initialization afterwards.
        stopOtaMonitoring()
        reset()
    }

    /**
     * updateList holds every device, and updatedList and failedList are subsets. A device whose
     * chips are still pending or updating is in neither subset.
     */
    private fun publish(status: OtaStatus) {
        val devices = status.devicesOTAStatus
        _viewState.value = ViewModelResult.Success.forEvent(
            ViewState.PrepareDeviceList(
                updateList = devices,
                updatedList = devices.filter { it.isUpdated() },
                failedList = devices.filter { it.hasChip(OtaComponentStatus.FAILURE) },
            )
        )
    }

    /**
     * A null chip list counts as no chips, so it matches no status.
     */
    private fun OtaStatusDetail.hasChip(status: OtaComponentStatus): Boolean = chips.orEmpty().any { it.status == status }

    /** Every expected chip (multiple, or 1) reports SUCCESS. */
    private fun OtaStatusDetail.isUpdated(): Boolean {
        // multiple 2 with two SUCCESS chips counts as updated, but one SUCCESS chip does not. A
        // null, zero or negative multiple expects exactly one chip.
        val chips = chips ?: return false
        return chips.size == maxOf(multiple ?: 1, 1) && chips.all { it.status == OtaComponentStatus.SUCCESS }
    }

    /**
     * Also stops the poll when the ViewModel is cleared and drops the job reference.
     */
    override fun onCleared() {
        stopOtaMonitoring()
        super.onCleared()
    }

    companion object {
        /**
         * The logger is named by the simple class name.
         */
        private val LOG = LoggerFactory.getLogger(WaOtaUpdateViewModel::class.java.simpleName)
        private const val POLL_PERIOD_MS = 3000L
    }
}
