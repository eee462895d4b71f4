package com.brabefen.luna.windowactuators.settings.viewmodel

import android.content.Intent
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WAOperation
import com.brabefen.luna.windowactuators.model.settings.FactoryResetError
import com.brabefen.luna.windowactuators.model.settings.GetWindowDevicesError
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuator
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHub
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorRemote
import com.brabefen.luna.windowactuators.repository.WindowActuatorActuatorRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorRemoteRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * The devices of one window actuator system (hub, remotes, actuators) as the settings screens list
 * them, and their removal: a remote or actuator is reset off the hub; the hub's factory reset takes
 * the whole system away, once no lock is linked to it. The system and house come from the settings
 * screen's intent ("wa_system_id", "wa_house_id").
 */
@HiltViewModel(assistedFactory = WADeviceSettingsViewModelFactory::class)
class WADeviceSettingsViewModel @AssistedInject constructor(
    savedStateHandle: SavedStateHandle,
    private val systemRepository: WindowActuatorSystemRepository,
    private val hubRepository: WindowActuatorHubRepository,
    private val remoteRepository: WindowActuatorRemoteRepository,
    private val actuatorRepository: WindowActuatorActuatorRepository,
    private val houseRepository: HouseRepository,
    private val brandedUrlCreator: BrandedUrlCreator,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    sealed class ViewState {
        object Initialization : ViewState()
        object HasLinkedLock : ViewState()
        object OwnHouseFactoryResetSuccess : ViewState()
        object NotOwnHouseFactoryResetSuccess : ViewState()
        object ResetDeviceSuccess : ViewState()
        data class WindowActuatorDevices(
            val hubInfo: WindowActuatorHub?,
            val remotesList: List<WindowActuatorRemote>,
            val devicesList: List<WindowActuatorActuator>,
            val shouldShowResetBanner: Boolean,
            val resetDeviceName: String?,
        ) : ViewState()
        data class WebPageIntent(val intent: Intent) : ViewState()
    }

    private val systemId: String = savedStateHandle.get<String>("wa_system_id").orEmpty()
    private val houseId: String = savedStateHandle.get<String>("wa_house_id").orEmpty()

    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(
        ViewModelResult.Success.forInitialization(ViewState.Initialization)
    )
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    /** The help page, opened by the screen that shows it (the disconnect page hands it to the browser). */
    fun getHelpIntent() {
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.WebPageIntent(brandedUrlCreator.getBrandedIntent(Urls.HELP_WINDOW_ACTUATOR)))
    }

    /** The name of the device last reset, shown in a banner when the list comes back. */
    private var resetDeviceName: String? = null

    /** The system's hub, remotes and actuators, fetched and stored again. */
    fun getWindowActuatorInfo() {
        _viewState.value = ViewModelResult.Processing.forEvent("get_wa_devices")
        viewModelScope.launch(dispatcher) {
            val hub = hubRepository.getWindowActuatorHubAndUpdate(systemId)
            val remotes = remoteRepository.getWindowActuatorRemoteAndUpdate(systemId)
            val actuators = actuatorRepository.getWindowActuatorAndUpdate(systemId)
            if (remotes !is AuResult.Success || actuators !is AuResult.Success) {
                return@launch fail("loading the system's devices failed", GetWindowDevicesError.NetworkError)
            }
            _viewState.value = ViewModelResult.Success.forEvent(
                ViewState.WindowActuatorDevices(
                    hubInfo = (hub as? AuResult.Success)?.value,
                    remotesList = remotes.value,
                    devicesList = actuators.value,
                    shouldShowResetBanner = resetDeviceName != null,
                    resetDeviceName = resetDeviceName,
                )
            )
        }
    }

    /** The reset banner was shown: the next list comes without it. */
    fun resetSuccessBanner() {
        resetDeviceName = null
    }

    /** Resets the remote or actuator with this id off the hub. */
    fun resetDevice(device: String) = resetDevice(device) {}

    fun resetDevice(deviceId: String, onSuccess: () -> Unit) {
        val remote = remoteRepository.getRemoteListFromDb(systemId).firstOrNull { it.ID == deviceId }
        val actuator = actuatorRepository.getActuatorsFromDB(systemId).firstOrNull { it.ID == deviceId }
        if (remote != null) {
            reset(AAEDeviceType.WINDOW_ACTUATOR_REMOTE, deviceId, remote.remoteName, onSuccess)
        } else {
            reset(AAEDeviceType.WINDOW_ACTUATOR_WA, deviceId, actuator?.actuatorName.orEmpty(), onSuccess)
        }
    }

    fun resetDevice(type: AAEDeviceType, deviceId: String, name: String) = reset(type, deviceId, name) {}

    /** The device is reset off the hub; its name is kept for the banner; the hub's report decides. */
    private fun reset(type: AAEDeviceType, deviceId: String, name: String, onSuccess: () -> Unit) {
        val operation = if (type == AAEDeviceType.WINDOW_ACTUATOR_REMOTE) WAOperation.WA_REMOTE_FACTORY_RESET else WAOperation.WA_ACTUATOR_FACTORY_RESET
        _viewState.value = ViewModelResult.Processing.forEvent("disconnect_device_reset")
        viewModelScope.launch(dispatcher) {
            if (systemRepository.operateWADevices(systemId, operation, listOf(deviceId)) is AuResult.Failure) {
                return@launch fail("resetting $deviceId failed", FactoryResetError.ResetError)
            }
            val report = systemRepository.checkResetResult(systemId)
            if (report !is AuResult.Success || !report.value) {
                return@launch fail("the hub did not report $deviceId reset", FactoryResetError.ResetError)
            }
            resetDeviceName = name
            _viewState.value = ViewModelResult.Success.forEvent(ViewState.ResetDeviceSuccess)
            onSuccess()
        }
    }

    /**
     * The hub's factory reset: refused while a lock is linked to the system; afterwards the system is
     * removed here, and the screen goes on by whether the user still owns the house.
     */
    fun checkFactoryReset(code: String) {
        _viewState.value = ViewModelResult.Processing.forEvent("factory_reset")
        viewModelScope.launch(dispatcher) {
            when (val locks = systemRepository.getConnectedLocks(systemId)) {
                is AuResult.Failure -> return@launch fail("reading the linked locks failed", FactoryResetError.FetchConnectedLockException)
                is AuResult.Success -> if (locks.value.isNotEmpty()) {
                    return@launch run { _viewState.value = ViewModelResult.Success.forEvent(ViewState.HasLinkedLock) }
                }
            }
            if (systemRepository.operateWADevices(systemId, WAOperation.WA_HUB_FACTORY_RESET, listOf(systemId)) is AuResult.Failure) {
                return@launch fail("factory reset of hub $code failed", FactoryResetError.FactoryResetHubError)
            }
            systemRepository.deleteSystemDbAndCache(systemId)
            val house = houseRepository.getHouseInfo(houseId)
            val ownsHouse = house is AuResult.Success && house.value.isCalculatedOwner(User.currentUser())
            _viewState.value = ViewModelResult.Success.forEvent(
                if (ownsHouse) ViewState.OwnHouseFactoryResetSuccess else ViewState.NotOwnHouseFactoryResetSuccess
            )
        }
    }

    /** The linked-lock notice was read: the screen starts over. */
    fun dismissLinkedLockInfo() = reset()

    fun reset() {
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.Initialization)
    }

    private fun fail(message: String, error: Throwable) {
        LOG.error("$message: $error")
        _viewState.value = ViewModelResult.Failure.forEvent(message, error)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(WADeviceSettingsViewModel::class.java.simpleName)
    }
}
