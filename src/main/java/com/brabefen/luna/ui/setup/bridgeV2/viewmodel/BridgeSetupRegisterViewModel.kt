/*
 * Registers the bridge with the cloud through BridgeRepository and publishes the outcome as a
 * BridgeSetupRegisterUiState. registerBridge runs once from init and again on each later call.
 * Each run clears the error and checks the setup type for a serial number and a lock. It then
 * calls the repository on the IO dispatcher and sets either the registered device with its
 * DeviceInfo or one of three error kinds. handleQuitConfirmation only toggles the quit prompt
 * flag.
 */
package com.brabefen.luna.ui.setup.bridgeV2.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.BridgeType
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupType
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.wifi.setup.ConnectedDeviceSetupFactories
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * Registers the bridge for the chosen lock with the cloud as soon as it is made: a new bridge by its serial
 * number, an existing one gets the lock added. Once registered, the bridge (reached over its own access point)
 * is the device whose Wi-Fi is provisioned next.
 */
@HiltViewModel(assistedFactory = BridgeSetupRegisterViewModelFactory::class)
class BridgeSetupRegisterViewModel @AssistedInject constructor(
    @Assisted private val bridgeSetupType: BridgeSetupType,
    private val bridgeRepository: BridgeRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val mutableUiState = MutableStateFlow(BridgeSetupRegisterUiState())
    val uiState: StateFlow<BridgeSetupRegisterUiState> = mutableUiState.asStateFlow()

    init {
        registerBridge()
    }

    fun registerBridge() {
        // The error is cleared synchronously, before the coroutine starts, so the screen returns
        // to its waiting look at once.
        mutableUiState.update { it.copy(error = null) }
        viewModelScope.launch(dispatcher) {
            val serialNumber = bridgeSetupType.serialNumber
            val lockId = bridgeSetupType.lockId
            // Both values are required by either repository call. When one is null or blank, no
            // request is made and the state gets UNKNOWN_ERROR. After this check both are
            // smart-cast to non-null strings.
            if (serialNumber.isNullOrBlank() || lockId.isNullOrBlank()) {
                logger.error("No bridge serial number ($serialNumber) or lock ($lockId) to register")
                mutableUiState.update { it.copy(error = BridgeSetupRegisterError.UNKNOWN_ERROR) }
                return@launch
            }
            val newBridge = bridgeSetupType as? BridgeSetupType.SetupNewBridge
            val existingBridgeId = (bridgeSetupType as? BridgeSetupType.SetupExistBridge)?.bridgeId
            // Only an existing-bridge setup with a bridge id adds the lock to that bridge. Any
            // other setup type creates a new bridge from the serial number and the model chosen by
            // bridgeModel.
            val registered = if (existingBridgeId != null) {
                bridgeRepository.addLockToBridge(existingBridgeId, lockId)
            } else {
                bridgeRepository.createBridge(serialNumber, lockId, bridgeModel())
            }
            when (val result = registered) {
                is AuResult.Success -> {
                    val bridgeId = result.value.id
                    // The new bridge id fills both id slots of the device. The SSID and BSSID come
                    // from a new-bridge setup; for an existing bridge they are empty strings.
                    val device = ConnectedDevice.WifiLocalWifiRemote(
                        serialNumber, bridgeId, bridgeId, lockId, ConnectedDeviceType.VENUS,
                        newBridge?.ssid.orEmpty(), newBridge?.bssid.orEmpty(),
                    )
                    mutableUiState.update {
                        it.copy(
                            isConnected = true,
                            connectedDevice = device,
                            deviceInfo = ConnectedDeviceSetupFactories.newDeviceInfo(device, lockId, null),
                        )
                    }
                }
                is AuResult.Failure -> {
                    logger.error("Could not register bridge $serialNumber", result.error)
                    // Example: a connection failure thrown as IOException shows the network
                    // message, and an HTTP error response (HttpException) shows the server
                    // message. Anything else shows the unknown one.
                    val error = when (result.error) {
                        is IOException -> BridgeSetupRegisterError.NETWORK_ERROR
                        is HttpException -> BridgeSetupRegisterError.SERVER_ERROR
                        else -> BridgeSetupRegisterError.UNKNOWN_ERROR
                    }
                    mutableUiState.update { it.copy(error = error) }
                }
            }
        }
    }

    fun handleQuitConfirmation(isShow: Boolean) {
        mutableUiState.update { it.copy(isShowQuitConfirmation = isShow) }
    }

    /** The bridge's hardware model, by its kind: the two Wi-Fi bridge kinds, else the lock-side model. */
    private fun bridgeModel(): Bridge.Model = when (bridgeSetupType.bridgeType) {
        BridgeType.CANCRI -> Bridge.Model.CANCRI
        BridgeType.CORONADO1, BridgeType.CORONADO2, BridgeType.CORONADO3 -> Bridge.Model.CORONADO
        else -> Bridge.Model.LOCK
    }

    companion object {
        private val logger = LoggerFactory.getLogger(BridgeSetupRegisterViewModel::class.java.simpleName)
    }
}
