/*
 * Drives adding several devices through states the screen observes. checkingForHubs loads the
 * user's hubs and picks one. prepareForDeviceCheck puts that hub in search mode.
 * checkingForDevices groups what it found by kind. registerDevice registers every serial of the
 * kind in selectedMultiDeviceInfo, then stores the system's devices again. Each step reads what an
 * earlier one left in selectedSystem, hubs, foundDevices or failedSerialNumbers, so the calls must
 * come in this order. The search, device and registration steps go to fail with OtherError when no
 * hub is chosen, and each posts a Processing event before its work on the injected dispatcher.
 */
package com.brabefen.luna.windowactuators.setup.viewmodel

import android.content.Intent
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.valueOrNull
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WAOperation
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.brabefen.luna.windowactuators.model.setup.DeviceDisplayInfo
import com.brabefen.luna.windowactuators.model.setup.RegisterDeviceError
import com.brabefen.luna.windowactuators.model.setup.WASystemData
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.google.gson.JsonObject
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Adds several window actuators or remotes at once: the chosen hub (the given system, or one of
 * the user's) searches, the kind of device to add is chosen among those found, and every device of
 * that kind is registered; the ones that fail are listed.
 */
@HiltViewModel(assistedFactory = WindowActuatorSetupMultiDeviceViewModelFactory::class)
class WindowActuatorSetupMultiDeviceViewModel @AssistedInject constructor(
    @Assisted private val systemId: String?,
    systemRepository: WindowActuatorSystemRepository,
    private val deviceResourceRepository: DeviceResourceRepository,
    brandedUrlCreator: BrandedUrlCreator,
    @IODispatcher dispatcher: CoroutineDispatcher,
) : WaSetupViewModel<WindowActuatorSetupMultiDeviceViewModel.ViewState>(
    ViewState.Initialization, { ViewState.WebPageIntent(it) }, brandedUrlCreator, systemRepository, dispatcher,
) {

    // Every value reaches the screen wrapped as a ViewModelResult event in _viewState; the objects
    // mark which screen comes next, and the data classes carry what that screen shows.
    sealed class ViewState {
        object Initialization : ViewState()
        object SelectionNoHub : ViewState()
        object SelectionOneHub : ViewState()
        object SelectionMultipleHubs : ViewState()
        object PrepareDeviceCheckDone : ViewState()
        object SynchronizedDeviceDatabase : ViewState()
        object SynchronizedPartialDeviceDatabase : ViewState()
        data class HubList(val list: List<WASystemData>) : ViewState()
        data class SelectionDeviceList(val list: List<DeviceDisplayInfo>) : ViewState()
        data class DeviceList(val list: List<DeviceDisplayInfo>) : ViewState()
        data class SelectedDeviceImageUrl(val productImage: String) : ViewState()
        data class SelectedRegisteredDeviceImageUrl(val productImage: String, val deviceCount: Int) : ViewState()
        data class SelectedHouseName(val selectedHouseName: String, val systemId: String) : ViewState()
        data class RegisterFailedSNList(val list: List<String>) : ViewState()
        data class WebPageIntent(val intent: Intent) : ViewState()
    }

    /** The kind of device chosen to be added. */
    var selectedMultiDeviceInfo: DeviceDisplayInfo? = null

    // Filled by checkingForHubs and read again by getSelectableHubList, so the list shown is the
    // one the hub check decided on.
    private var hubs: List<WASystemData> = emptyList()
    /** Serial numbers of the devices found, by kind. */
    private var foundDevices: Map<AAEDeviceType, List<String>> = emptyMap()
    // Rewritten on each registerDevice run; empty until the first run.
    private var failedSerialNumbers: List<String> = emptyList()
    // Found minus failed, e.g. 5 found and 2 failed gives 3; shown on the finish screen.
    private var registeredCount = 0

    /** Each read sends the chosen hub's house and system to the screen, as SelectedHouseName. */
    val selectedHouseName: Unit
        get() {
            // With no hub chosen, the read posts nothing.
            val system = selectedSystem ?: return
            _viewState.value = ViewModelResult.Success.forEvent(ViewState.SelectedHouseName(system.houseName, system.systemId))
        }

    /** The given system's hub is taken when the user has it; otherwise none, one (taken) or several. */
    fun checkingForHubs() {
        _viewState.value = ViewModelResult.Processing.forEvent("check_for_hub")
        job = viewModelScope.launch(dispatcher) {
            when (val result = systemRepository.getWaSystems()) {
                is AuResult.Success -> {
                    hubs = result.value
                    // The given system wins even when the user has several hubs: hubs [A, B] with
                    // systemId B goes straight to SelectionOneHub with B chosen.
                    val given = hubs.firstOrNull { it.systemId == systemId }
                    val next = when {
                        // The hub is chosen before the state is posted, so a screen reacting to
                        // SelectionOneHub already finds selectedSystem set.
                        given != null -> ViewState.SelectionOneHub.also { selectedSystem = given }
                        hubs.isEmpty() -> ViewState.SelectionNoHub
                        hubs.size == 1 -> ViewState.SelectionOneHub.also { selectedSystem = hubs.first() }
                        else -> ViewState.SelectionMultipleHubs
                    }
                    // A failed load leaves hubs as they were and posts no selection state.
                    _viewState.value = ViewModelResult.Success.forEvent(next)
                }
                is AuResult.Failure -> fail("checking for hubs failed", result.error)
            }
        }
    }

    // Sends whatever the last hub check stored, so before checkingForHubs the list is empty.
    fun getSelectableHubList() {
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.HubList(hubs))
    }

    fun setSelectedWindowSystem(system: WASystemData) {
        selectedSystem = system
    }

    /** The chosen hub's system as stored, with its house. */
    fun obtainSelectHubInfo(): WindowActuatorSystem? = selectedSystem?.let { systemRepository.getSystemFromDb(it.systemId) }

    /** Puts the chosen hub in search mode; with none chosen (the setup opened at its intro), the given system's. */
    fun prepareForDeviceCheck() {
        _viewState.value = ViewModelResult.Processing.forEvent("prepare_device_check")
        job = viewModelScope.launch(dispatcher) {
            // If loading the systems fails or none has the given id, selectedSystem stays null and
            // the next line fails.
            if (selectedSystem == null) selectedSystem = systemRepository.getWaSystems().valueOrNull()?.firstOrNull { it.systemId == systemId }
            val system = selectedSystem ?: return@launch fail("no hub chosen", RegisterDeviceError.OtherError)
            // The hub is addressed by its system id both as the target system and as the only
            // device in the operation's list.
            when (val result = systemRepository.operateWADevices(system.systemId, WAOperation.WA_HUB_ENTER_SEARCH_MODE, listOf(system.systemId))) {
                is AuResult.Success -> _viewState.value = ViewModelResult.Success.forEvent(ViewState.PrepareDeviceCheckDone)
                is AuResult.Failure -> fail("search mode failed", result.error)
            }
        }
    }

    /** The devices the hub found, counted by kind. */
    fun checkingForDevices() {
        // Checked before any Processing event, so with no hub the screen gets only the failure.
        val system = selectedSystem ?: return fail("no hub chosen", RegisterDeviceError.OtherError)
        _viewState.value = ViewModelResult.Processing.forEvent("check_for_device")
        job = viewModelScope.launch(dispatcher) {
            when (val result = systemRepository.findWADevice(system.systemId)) {
                is AuResult.Success -> {
                    // Only devices whose deviceType names one of the two window kinds are kept,
                    // and a missing serial becomes "". For example, WA s1, REMOTE r1, WA s2 and an
                    // unknown x give {WA: [s1, s2], REMOTE: [r1]}, shown as WA 2 and REMOTE 1.
                    // Duplicate serials are kept twice.
                    foundDevices = result.value.devices.orEmpty().mapNotNull { device -> kindOf(device)?.let { it to serialOf(device) } }
                        .groupBy({ it.first }, { it.second })
                    _viewState.value = ViewModelResult.Success.forEvent(ViewState.SelectionDeviceList(displayList()))
                }
                is AuResult.Failure -> fail("checking for devices failed", result.error)
            }
        }
    }

    // Rebuilt from foundDevices, so it matches the last search's counts.
    fun getSelectableMultiDeviceList() {
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.DeviceList(displayList()))
    }

    /** Registers every found device of the chosen kind; the ones that fail are kept for the failure list. */
    fun registerDevice() {
        // Read before launching, so a hub chosen later does not change this run.
        val system = selectedSystem ?: return fail("no hub chosen", RegisterDeviceError.OtherError)
        // With no kind chosen, or a kind the search did not find, the list is empty and the run
        // ends in the failure below.
        val serialNumbers = selectedMultiDeviceInfo?.let { foundDevices[it.deviceType] }.orEmpty()
        _viewState.value = ViewModelResult.Processing.forEvent("register_device")
        job = viewModelScope.launch(dispatcher) {
            // Serials are registered one after another; filter keeps those whose operation
            // returned Failure, in search order.
            failedSerialNumbers = serialNumbers.filter { serialNumber ->
                val data = mapOf("serialNumber" to serialNumber)
                systemRepository.operateWADevices(system.systemId, WAOperation.WA_HUB_REGISTER_DEVICE, listOf(system.systemId), data) is AuResult.Failure
            }
            // A sync happens only when at least one device went in; if all failed, the failure
            // list is still kept for getRegisterFailedSNList.
            registeredCount = serialNumbers.size - failedSerialNumbers.size
            if (serialNumbers.isEmpty() || registeredCount == 0) {
                return@launch fail("no device registered", RegisterDeviceError.OtherError)
            }
            // Success is split by whether any serial failed, so the screen can offer the failure
            // list only for a partial result.
            when (val synced = systemRepository.updateRemotesAndActuators(system.systemId)) {
                is AuResult.Success -> _viewState.value = ViewModelResult.Success.forEvent(
                    if (failedSerialNumbers.isEmpty()) ViewState.SynchronizedDeviceDatabase else ViewState.SynchronizedPartialDeviceDatabase
                )
                is AuResult.Failure -> fail("storing the system's devices failed", synced.error)
            }
        }
    }

    // Posts the list from the last registerDevice run, empty before any run.
    fun getRegisterFailedSNList() {
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.RegisterFailedSNList(failedSerialNumbers))
    }

    // The image follows the chosen kind; see loadProductImage.
    fun getRegistrationResourceForRegisteringDevice() = loadProductImage { ViewState.SelectedDeviceImageUrl(it) }

    // The registered count is read when the image arrives, so it reflects the last finished
    // registration.
    fun getRegistrationResourceForRegisteringFinish() =
        loadProductImage { ViewState.SelectedRegisteredDeviceImageUrl(it, registeredCount) }

    // Delegates to end() in the base view model.
    fun disposeApp() = end()

    // One entry per kind, with its serial count, in the order the kinds were first found.
    private fun displayList(): List<DeviceDisplayInfo> = foundDevices.map { (kind, serials) -> DeviceDisplayInfo(kind, serials.size) }

    // The type string is matched to an AAEDeviceType name ignoring case. A missing, null or
    // non-primitive field, an unknown name, or any kind other than the two window kinds gives
    // null, and the device is dropped.
    private fun kindOf(device: JsonObject): AAEDeviceType? =
        device.get("deviceType")?.takeIf { it.isJsonPrimitive }?.asString?.let { type ->
            AAEDeviceType.entries.firstOrNull { it.name.equals(type, ignoreCase = true) }
        }?.takeIf { it == AAEDeviceType.WINDOW_ACTUATOR_WA || it == AAEDeviceType.WINDOW_ACTUATOR_REMOTE }

    // A missing or non-primitive serialNumber gives "" rather than null, so the device is still
    // counted.
    private fun serialOf(device: JsonObject): String = device.get("serialNumber")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    // Unlike the steps above, this posts no Processing event and is not kept in job.
    private fun loadProductImage(toState: (String) -> ViewState) {
        // Only the remote kind gets the remote's image; no chosen kind, or the actuator kind, uses
        // the actuator's.
        val udid = when (selectedMultiDeviceInfo?.deviceType) {
            AAEDeviceType.WINDOW_ACTUATOR_REMOTE -> UniversalDeviceId.WINDOW_ACTUATOR_REMOTE.value
            else -> UniversalDeviceId.WINDOW_ACTUATOR_ACTUATOR.value
        }
        viewModelScope.launch(dispatcher) {
            // Asked by universal id alone; a missing product image is sent as "".
            when (val result = deviceResourceRepository.getDeviceResourcesCoroutine(udid, null, null)) {
                is AuResult.Success -> _viewState.value = ViewModelResult.Success.forEvent(toState(result.value.mainImageUrls?.productImage.orEmpty()))
                is AuResult.Failure -> fail("loading the device resources failed", result.error)
            }
        }
    }
}
