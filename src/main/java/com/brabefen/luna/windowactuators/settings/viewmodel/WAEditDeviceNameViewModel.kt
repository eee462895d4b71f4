/*
 * Renames one device of a window actuator system. saveDeviceName trims the new name and refuses it
 * if it is empty or another device of the system already has it; only then does it ask the
 * settings repository to rename the device. The outcome goes to viewState as a Success or Failure
 * tagged set_device_name. It also goes to bannerState, which keeps its value until
 * clearBannerState is called.
 */
package com.brabefen.luna.windowactuators.settings.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.ui.common.universal.setting.BannerState
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.settings.SaveDeviceNameError
import com.brabefen.luna.windowactuators.repository.WindowActuatorActuatorRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorRemoteRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSettingsRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Renames the hub, a remote or an actuator of a window actuator system. A name another device of the system
 * already has is refused; the banner tells how the last save went.
 */
@HiltViewModel(assistedFactory = WAEditDeviceNameViewModelFactory::class)
class WAEditDeviceNameViewModel @AssistedInject constructor(
    @Assisted("systemId") private val systemId: String,
    @Assisted("deviceId") private val deviceId: String,
    @Assisted private val deviceType: AAEDeviceType,
    private val settingsRepository: WindowActuatorSettingsRepository,
    private val hubRepository: WindowActuatorHubRepository,
    private val remoteRepository: WindowActuatorRemoteRepository,
    private val actuatorRepository: WindowActuatorActuatorRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    sealed class ViewState {
        object Initialization : ViewState()
        data class SaveDeviceNameData(val deviceName: String) : ViewState()
    }

    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(
        ViewModelResult.Success.forInitialization(ViewState.Initialization)
    )
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    /**
     * Set to success on a rename and to failure for an empty name or a failed request; a duplicate
     * name leaves it unchanged.
     */
    private val _bannerState = MutableStateFlow(BannerState.NO_BANNER)
    val bannerState: StateFlow<BannerState> = _bannerState

    fun saveDeviceName(name: String) {
        val newName = name.trim()
        _viewState.value = ViewModelResult.Processing.forEvent("set_device_name")
        viewModelScope.launch(dispatcher) {
            // These checks run inside the coroutine, after Processing has been set, so every
            // outcome, rejections included, replaces that Processing state.
            if (newName.isEmpty()) return@launch fail("an empty name", SaveDeviceNameError.DefaultError)
            // Set membership is exact and case-sensitive: with an actuator named "Hall", "Hall" is
            // refused but "hall" goes through.
            if (newName in otherDeviceNames()) return@launch fail("$newName is taken", SaveDeviceNameError.DuplicateError)
            when (val result = settingsRepository.renameDevice(systemId, deviceId, deviceType, newName)) {
                is AuResult.Failure -> fail("renaming $deviceId failed: ${result.error}", SaveDeviceNameError.NetworkError)
                is AuResult.Success -> {
                    _bannerState.value = BannerState.BANNER_SUCCESS
                    _viewState.value = ViewModelResult.Success.forEvent(ViewState.SaveDeviceNameData(newName), "set_device_name")
                }
            }
        }
    }

    /**
     * Called once the banner has been shown, so that it isn't shown again.
     */
    fun clearBannerState() {
        _bannerState.value = BannerState.NO_BANNER
    }

    /** The names of the system's other devices, as last stored. */
    private fun otherDeviceNames(): Set<String> {
        // The hub counts only if it is stored and isn't itself the device being renamed, so a
        // device may keep its own name.
        val hub = hubRepository.getHubFromDB(systemId)?.takeIf { it.ID != deviceId }?.hubName
        val remotes = remoteRepository.getRemoteListFromDb(systemId).filter { it.ID != deviceId }.map { it.remoteName }
        val actuators = actuatorRepository.getActuatorsFromDB(systemId).filter { it.ID != deviceId }.map { it.actuatorName }
        // Names come from the repositories' stored lists as they stand, and the hub's name is
        // dropped when absent.
        return (listOfNotNull(hub) + remotes + actuators).toSet()
    }

    private fun fail(message: String, error: SaveDeviceNameError) {
        LOG.warn(message)
        // Only DefaultError and NetworkError raise the failure banner; a DuplicateError is
        // reported in viewState alone.
        if (error == SaveDeviceNameError.DefaultError || error == SaveDeviceNameError.NetworkError) _bannerState.value = BannerState.BANNER_FAILURE
        _viewState.value = ViewModelResult.Failure.forEvent(message, error, "set_device_name")
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(WAEditDeviceNameViewModel::class.java.simpleName)
    }
}
