/*
 * Drives adding one scanned device through states the screen observes. checkingForHubs loads the
 * user's hubs and chooses one when there is exactly one; otherwise the screen picks one through
 * setSelectedWindowSystem. The resource calls load the device's steps and pictures as separate
 * events, using the serial number and universal id given through the factory. registerDevice sends
 * that serial with currentDeviceName to the chosen hub and, only on success, stores the system's
 * devices again. Hub checks and registration post Processing first and go to fail on any
 * repository failure.
 */
package com.brabefen.luna.windowactuators.setup.viewmodel

import android.content.Context
import android.content.Intent
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.model.deviceResourceModel.ModuleRegisterInstructionsInfo
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WAOperation
import com.brabefen.luna.windowactuators.model.setup.RegisterDeviceError
import com.brabefen.luna.windowactuators.model.setup.WASystemData
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Adds one window actuator (its serial number scanned) to a window actuator system: finds the
 * user's hubs, lets one be chosen, shows the registration steps and registers the device on the
 * chosen hub, then refreshes the system's devices.
 */
@HiltViewModel(assistedFactory = WindowActuatorSetupSingleDeviceViewModelFactory::class)
class WindowActuatorSetupSingleDeviceViewModel @AssistedInject constructor(
    @Assisted("serialNumber") private val serialNumber: String?,
    @Assisted("universalDeviceId") private val universalDeviceId: String?,
    @ApplicationContext context: Context,
    systemRepository: WindowActuatorSystemRepository,
    private val deviceResourceRepository: DeviceResourceRepository,
    brandedUrlCreator: BrandedUrlCreator,
    @IODispatcher dispatcher: CoroutineDispatcher,
) : WaSetupViewModel<WindowActuatorSetupSingleDeviceViewModel.ViewState>(
    ViewState.Initialization, { ViewState.WebPageIntent(it) }, brandedUrlCreator, systemRepository, dispatcher,
) {

    // Objects mark the next screen; data classes carry what it shows; all are posted through
    // _viewState as events.
    sealed class ViewState {
        object Initialization : ViewState()
        object SelectionNoHub : ViewState()
        object SelectionOneHub : ViewState()
        object SelectionMultipleHubs : ViewState()
        object SynchronizedDeviceDatabase : ViewState()
        data class HubList(val list: List<WASystemData>) : ViewState()
        data class HubImageUrl(val productImage: String) : ViewState()
        data class SelectedDeviceImageUrl(val productImage: String) : ViewState()
        data class SelectedRegisteredDeviceImageUrl(val productImage: String) : ViewState()
        data class SelectedHouseName(val selectedHouseName: String, val systemId: String) : ViewState()
        data class RegistrationResourceData(val info: List<ModuleRegisterInstructionsInfo>) : ViewState()
        data class WebPageIntent(val intent: Intent) : ViewState()
    }

    /** The name the naming screen offers first. */
    val defaultName: String = context.getString(R.string.default_window_actuator_name)

    /** The name the user gave the device, sent with its registration. */
    var currentDeviceName: String = defaultName

    // Set by checkingForHubs and sent unchanged by getSelectableHubList.
    private var hubs: List<WASystemData> = emptyList()

    /** The user's hubs decide the next screen: none, exactly one (then chosen) or several. */
    fun checkingForHubs() {
        _viewState.value = ViewModelResult.Processing.forEvent("check_for_hub")
        job = viewModelScope.launch(dispatcher) {
            when (val result = systemRepository.getWaSystems()) {
                is AuResult.Success -> {
                    hubs = result.value
                    // There is no preferred system here, so several hubs always lead to the user's
                    // choice.
                    val next = when (hubs.size) {
                        0 -> ViewState.SelectionNoHub
                        // Chosen before the state is posted, so the next screen finds
                        // selectedSystem set.
                        1 -> ViewState.SelectionOneHub.also { selectedSystem = hubs.first() }
                        else -> ViewState.SelectionMultipleHubs
                    }
                    _viewState.value = ViewModelResult.Success.forEvent(next)
                }
                is AuResult.Failure -> fail("checking for hubs failed", result.error)
            }
        }
    }

    fun getSelectableHubList() {
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.HubList(hubs))
    }

    fun setSelectedWindowSystem(system: WASystemData) {
        selectedSystem = system
    }

    // With no hub chosen, nothing is posted.
    fun getSelectedHouseName() {
        val system = selectedSystem ?: return
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.SelectedHouseName(system.houseName, system.systemId))
    }

    /** The device's registration steps, as the server describes them. */
    fun getRegistrationResource() = loadResources(universalDeviceId) { resources ->
        ViewState.RegistrationResourceData(resources.registrationSteps.orEmpty())
    }

    // The serial is passed as null because the scanned serial belongs to the device, not the hub.
    fun getRegistrationResourceForHub() = loadResources(UniversalDeviceId.WINDOW_ACTUATOR_HUB.value, null) { resources ->
        ViewState.HubImageUrl(resources.mainImageUrls?.productImage.orEmpty())
    }

    // Same request as getRegistrationResource; only the picture is taken and posted under its own
    // state.
    fun getRegistrationResourceForRegisteringDevice() = loadResources(universalDeviceId) { resources ->
        ViewState.SelectedDeviceImageUrl(resources.mainImageUrls?.productImage.orEmpty())
    }

    // Same picture as the step before, posted as the finish state.
    fun getRegistrationResourceForRegisteringFinish() = loadResources(universalDeviceId) { resources ->
        ViewState.SelectedRegisteredDeviceImageUrl(resources.mainImageUrls?.productImage.orEmpty())
    }

    /** Has the chosen hub pair the device under its name, then stores the system's devices again. */
    fun registerDevice() {
        // Checked before any Processing event, so with no hub chosen the screen gets only the
        // failure.
        val systemId = selectedSystem?.systemId ?: return fail("no hub chosen", RegisterDeviceError.OtherError)
        _viewState.value = ViewModelResult.Processing.forEvent("register_device")
        job = viewModelScope.launch(dispatcher) {
            // The name is read when the coroutine runs, so the latest currentDeviceName is sent.
            // The serial may be null, as the factory passes it.
            val data = mapOf("serialNumber" to serialNumber, "name" to currentDeviceName)
            when (val result = systemRepository.operateWADevices(systemId, WAOperation.WA_HUB_REGISTER_DEVICE, listOf(systemId), data)) {
                is AuResult.Success -> when (val synced = systemRepository.updateRemotesAndActuators(systemId)) {
                    is AuResult.Success -> _viewState.value = ViewModelResult.Success.forEvent(ViewState.SynchronizedDeviceDatabase)
                    is AuResult.Failure -> fail("storing the system's devices failed", synced.error)
                }
                is AuResult.Failure -> fail("registering the device failed: ${result.error}", RegisterDeviceError.OtherError)
            }
        }
    }

    // By default the device's own serial goes with the request; the hub call overrides it with
    // null.
    private fun loadResources(udid: String?, serial: String? = serialNumber, toState: (DeviceResourcesResponse) -> ViewState) {
        viewModelScope.launch(dispatcher) {
            // Each call posts one event, so results from several loads reach the screen in the
            // order they finish.
            when (val result = deviceResourceRepository.getDeviceResourcesCoroutine(udid, serial, null, true)) {
                is AuResult.Success -> _viewState.value = ViewModelResult.Success.forEvent(toState(result.value))
                is AuResult.Failure -> fail("loading the device resources failed", result.error)
            }
        }
    }
}
