package com.brabefen.luna.ui.setup.chooseWifi.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.ui.setup.chooseWifi.model.ChooseWifiAction
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHub
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * The ways the lock of the screen's "com.brabefen.lock_extras_key" extra can get on Wi-Fi: its own
 * Wi-Fi when it has it, a new bridge, or one of the user's bridges the cloud offers for it. The
 * choice goes back to the screen as the next action or the chosen bridge.
 */
@HiltViewModel
class ChooseWifiOptionViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val lockRepository: LockRepository,
    private val bridgeRepository: BridgeRepository,
    private val apiClient: BrabeFenAPIClientWrapper,
    private val houseRepository: HouseRepository,
    private val windowActuatorHubRepository: WindowActuatorHubRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    val lockId: String? = savedStateHandle["com.brabefen.lock_extras_key"]

    private val wifiOption = MutableLiveData<ViewModelResult<ViewState>>(ViewModelResult.Processing.forEvent())
    val viewSetupWiFiOption: LiveData<ViewModelResult<ViewState>> get() = wifiOption

    private val preSelected = MutableLiveData<ViewModelResult<ViewState.PreSelectBridge>>()
    val preSelectedBridge: LiveData<ViewModelResult<ViewState.PreSelectBridge>> get() = preSelected

    init {
        viewModelScope.launch(dispatcher) { loadWifiOptions() }
    }

    /** Fails when the lock is not stored or the cloud gives no options for it. */
    private suspend fun loadWifiOptions() {
        val lock = lockRepository.lockFromDB(lockId)
        if (lock == null) {
            wifiOption.postValue(ViewModelResult.Failure.forEvent("no lock $lockId"))
            return
        }
        when (val options = apiClient.getWifiOptions(lock.id)) {
            is AuResult.Success -> {
                val bridges = options.value.existingWifiOptions.mapNotNull { option ->
                    option.existingBridgeId?.let { id ->
                        bridgeRepository.getBridgeByBridgeID(id) ?: runCatching { bridgeRepository.fetchBridgeFromApi(id) }.getOrNull()
                    }
                }
                val hubs = hubsOfHouse(lock.houseID)
                wifiOption.postValue(
                    ViewModelResult.Success.forEvent(
                        ViewState.ChooseWifiProperty(
                            hasIntegratedWifi = lock.capabilities?.hasIntegratedWiFi == true,
                            showExistBridge = bridges.isNotEmpty(),
                            showExistBridgeAndHub = hubs.isNotEmpty(),
                            bridges = bridges,
                            hubs = hubs,
                        )
                    )
                )
            }
            is AuResult.Failure -> wifiOption.postValue(ViewModelResult.Failure.forEvent(options.error.message))
        }
    }

    /** The remote devices that can take the lock as one more of their devices: the bridges and hubs offered, loaded again. */
    fun getMultiDeviceBridgeList() {
        viewModelScope.launch(dispatcher) { loadWifiOptions() }
    }

    /** The hubs of the house's window actuator systems the user owns; a hub that can't be read is left out. */
    private suspend fun hubsOfHouse(houseId: String?): List<WindowActuatorHub> =
        houseRepository.houseFromDB(houseId)?.ownedWaSystems().orEmpty().mapNotNull { system ->
            (windowActuatorHubRepository.getWindowActuatorHubAndUpdate(system.systemId) as? AuResult.Success)?.value
        }

    fun chooseWifiNextAction(action: ChooseWifiAction) {
        wifiOption.value = ViewModelResult.Success.forEvent(ViewState.ChooseWifiNextAction(action))
    }

    fun setPreSelectedBridge(bridge: Bridge?) {
        preSelected.value = ViewModelResult.Success.forEvent(ViewState.PreSelectBridge(bridge))
    }

    fun selectedBridgeResult(bridge: Bridge) {
        wifiOption.value = ViewModelResult.Success.forEvent(ViewState.SelectedBridgeResult(bridge))
    }

    sealed class ViewState {
        data class ChooseWifiProperty(
            val hasIntegratedWifi: Boolean,
            val showExistBridge: Boolean,
            val showExistBridgeAndHub: Boolean,
            val bridges: List<Bridge>,
            val hubs: List<WindowActuatorHub> = emptyList(),
        ) : ViewState()

        data class ChooseWifiNextAction(val action: ChooseWifiAction) : ViewState()
        data class PreSelectBridge(val bridge: Bridge?) : ViewState()
        data class SelectedBridgeResult(val bridge: Bridge) : ViewState()
    }
}
