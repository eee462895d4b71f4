/*
 * Drives a screen that links the lock identified by lockId to a remote device, either a bridge or
 * a window-actuator hub. On creation it loads the lock and its house from the local database. The
 * house is kept for syncing and for finding hubs, and a missing lock or house is published as an
 * exception. getExistRemoteDeviceList gathers candidate bridges and hubs, and
 * setSelectRemoteDeviceIdAndType records the user's pick and its type. connectToRemoteDevice then
 * routes to connectToBridge or connectToHub. Every result goes through one MutableStateFlow, whose
 * isProcessing flag each long operation checks before it starts.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.viewmodel

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.House
import com.brabefen.luna.model.User
import com.brabefen.luna.multiprotocolgateway.wifi.model.LockConnectToRemoteDeviceException
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.brabefen.luna.utils.fold
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHub
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.quabevan.Logger
import com.quabevan.LoggerFactory
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import retrofit2.HttpException

/**
 * Created through an assisted factory so that the lock id comes from the caller while the
 * repositories and the IO dispatcher are injected.
 */
@HiltViewModel(assistedFactory = LockConnectToRemoteDeviceViewModelFactory::class)
class LockConnectToRemoteDeviceViewModel @AssistedInject constructor(
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    private val windowActuatorSystemRepository: WindowActuatorSystemRepository,
    private val lockRepository: LockRepository,
    private val windowActuatorHubRepository: WindowActuatorHubRepository,
    private val houseRepository: HouseRepository,
    private val bridgeCapabilitiesRepository: BridgeCapabilitiesRepository,
    private val bridgeRepository: BridgeRepository,
    @Assisted private val lockId: String
) : ViewModel() {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(LockConnectToRemoteDeviceViewModel::class.java)
    }

    /**
     * Stays null until the init coroutine finds the house. While it is null, the sync passes a
     * null house id and the hub list comes out empty.
     */
    private var currentHouse: House? = null

    private val _uiState = MutableStateFlow(ConnectToHubUiState())
    val uiState: StateFlow<ConnectToHubUiState> = _uiState.asStateFlow()

    /**
     * These three fields are written only by setSelectRemoteDeviceIdAndType, and
     * connectToRemoteDevice reads them to pick a target.
     */
    private var remoteDeviceId: String? = null
    var remoteSerialNumber: String? = null
        private set
    private var remoteDeviceType: AAEDeviceType? = null

    /**
     * Runs on the IO dispatcher. An unknown lockId yields NotFoundLockException. A known lock
     * whose house is missing yields NotFoundHouseException.
     */
    init {
        viewModelScope.launch(dispatcher) {
            lockRepository.lockFromDB(lockId)?.let { lock ->
                houseRepository.houseFromDB(lock.houseID)?.let {
                    currentHouse = it
                } ?: _uiState.update { state ->
                    state.copy(
                        exception = LockConnectToRemoteDeviceException.NotFoundHouseException
                    )
                }
            } ?: _uiState.update { state ->
                state.copy(
                    exception = LockConnectToRemoteDeviceException.NotFoundLockException
                )
            }
        }
    }

    /**
     * Waits for the Rx sync to finish, but a failure is only logged. A successful connect is
     * therefore reported even when the sync fails.
     */
    private suspend fun performHouseSync() {
        try {
            DatabaseSyncProxy.performHouseSync(
                Luna.getApp(),
                currentHouse?.houseID
            ).await()
        } catch (e: Exception) {
            logger.error("perform house sync failed: ${e.message}")
        }
    }

    fun connectToBridge(bridgeId: String) {
        logger.debug("connect to bridge ...")
        viewModelScope.launch(dispatcher) {
            // getAndUpdate sets the flag and returns the previous state in one atomic step. If
            // that state was already processing, another operation is running, so this call
            // returns and leaves clearing the flag to that operation.
            if (_uiState.getAndUpdate { it.copy(isProcessing = true) }.isProcessing) {
                logger.debug("_uiState is Processing - connectToBridge")
                return@launch
            }

            bridgeRepository.addLockToBridge(bridgeId, lockId).onSuccess {
                performHouseSync()
                _uiState.update {
                    it.copy(
                        isProcessing = false,
                        connectBleDeviceState = ConnectBleDeviceState.SUCCESS
                    )
                }
            }.onFailure { exp ->
                logger.error("connect to bridge error:$exp")
                // HTTP 461 means the bridge cannot accept more connections
                val isLockConnected = (exp.cause as? HttpException)
                    ?.code() == 461
                // Besides the 461 case, a failure caused by UnknownHostException becomes
                // NetworkError. Any other failure leaves exception null, so only
                // connectBleDeviceState reports it.
                _uiState.update {
                    it.copy(
                        isProcessing = false,
                        connectBleDeviceState = if (isLockConnected) {
                            ConnectBleDeviceState.BRIDGE_MAX_CONNECTIONS
                        } else {
                            ConnectBleDeviceState.BRIDGE_FAIL
                        },
                        exception = if (exp.cause is UnknownHostException) {
                            LockConnectToRemoteDeviceException.NetworkError
                        } else {
                            null
                        }
                    )
                }
            }
        }
    }

    /**
     * Mirrors connectToBridge, but every failure maps to HUB_FAIL because no status code is
     * checked here.
     */
    fun connectToHub(systemId: String) {
        logger.debug("connect to hub ...")
        viewModelScope.launch(dispatcher) {
            if (_uiState.getAndUpdate { it.copy(isProcessing = true) }.isProcessing) {
                logger.debug("_uiState is Processing - connectToHub")
                return@launch
            }

            windowActuatorSystemRepository.connectLockToSystem(systemId, lockId).onSuccess {
                performHouseSync()
                _uiState.update {
                    it.copy(
                        isProcessing = false,
                        connectBleDeviceState = ConnectBleDeviceState.SUCCESS
                    )
                }
            }.onFailure { exp ->
                logger.error("connect to hub error:$exp")
                _uiState.update {
                    it.copy(
                        isProcessing = false,
                        connectBleDeviceState = ConnectBleDeviceState.HUB_FAIL,
                        exception = if (exp.cause is UnknownHostException) {
                            LockConnectToRemoteDeviceException.NetworkError
                        } else {
                            null
                        }
                    )
                }
            }
        }
    }

    /**
     * Does nothing, not even a state update, when no device is selected, when its type is neither
     * hub nor bridge, or when the id is null.
     */
    fun connectToRemoteDevice() {
        when (remoteDeviceType) {
            AAEDeviceType.WINDOW_ACTUATOR_HUB -> {
                remoteDeviceId?.let { hubId ->
                    connectToHub(hubId)
                }
            }
            AAEDeviceType.BRIDGE -> {
                remoteDeviceId?.let { bridgeId ->
                    connectToBridge(bridgeId)
                }
            }
            else -> {
                logger.debug("connect to remote device invalid case")
            }
        }
    }

    /**
     * Only a hub gets the hub message. A bridge, or an unknown or null type, gets the handle
     * message.
     */
    @StringRes
    fun getConnectedSucceeded(): Int {
        return if (remoteDeviceType == AAEDeviceType.WINDOW_ACTUATOR_HUB) {
            R.string.owner_setup_ble_connecting_hub_connected_succeeded_v2
        } else {
            R.string.owner_setup_ble_connecting_handle_connected_succeeded
        }
    }

    /**
     * As with the success message, only WINDOW_ACTUATOR_HUB takes the first branch, and every
     * other type, including null, takes the bridge string.
     */
    @StringRes
    fun getConnectingNewDevice(): Int {
        return if (remoteDeviceType == AAEDeviceType.WINDOW_ACTUATOR_HUB) {
            2132085077
        } else {
            R.string.accessory_window_actuator_add_remote_device_to_bridge
        }
    }

    /**
     * Collects bridges the user can add this lock to and the hubs of the current house, then
     * publishes both lists together.
     */
    fun getExistRemoteDeviceList() {
        viewModelScope.launch(dispatcher) {
            // Reads the flag and sets it in two separate steps, unlike the single getAndUpdate
            // used by the connect methods.
            if (_uiState.value.isProcessing) {
                logger.debug("_uiState is Processing - getExistRemoteDeviceList")
                return@launch
            }

            _uiState.update { it.copy(isProcessing = true) }
            val bridgeList = mutableListOf<Bridge>()
            // With no current user the bridge list stays empty, but the hubs are still fetched.
            User.currentUser()?.let { user ->
                val ownedHouse = user.houses
                    .filter { house ->
                        house.hasLocks() && user.isCalculatedOwnerOf(house)
                    }
                // Only houses that have locks and that the user owns by calculated ownership are
                // searched. Within them, only locks that list the user as an owner and that have a
                // bridge are searched.
                ownedHouse.forEach { house ->
                    val lockList = house.houseLocks()
                    lockList
                        .filter { lock -> lock.owners.contains(user) && lock.hasBridge() }
                        .forEach { lock ->
                            bridgeCapabilitiesRepository.getBridgeCapabilities(lock.bridge.serial)
                                .fold(
                                    onSuccess = { bridgeCapabilities ->
                                        if (bridgeCapabilities.numberOfDevicesSupported > 1 &&
                                            !bridgeList.contains(lock.bridge)
                                        ) {
                                            // A bridge is kept only if it supports more than one
                                            // device, and contains stops duplicates. For example,
                                            // two locks on one bridge that supports 2 devices add
                                            // that bridge once. A bridge that supports 1 device is
                                            // skipped. A failed capability lookup logs the error
                                            // and skips the bridge.
                                            bridgeList.add(lock.bridge)
                                        }
                                    },
                                    onFailure = {
                                        logger.error("get bridge capability error $it")
                                    }
                                )
                        }
                }
            }

            // Online status is queried one bridge at a time. If a query fails, isOnline keeps
            // whatever value it had, and the bridge is still listed.
            val existBridgeList = bridgeList.map { bridge ->
                bridgeRepository.isBridgeOnline(bridge.getID()).onSuccess {
                    bridge.isOnline = it
                }
                bridge
            }.toMutableList()

            val systems = mutableListOf<WindowActuatorHub>()
            // Starts one concurrent request per system owned in the current house, all as children
            // of this coroutine on the same dispatcher.
            val waHubAccessories = (currentHouse?.ownedWaSystems() ?: emptyList()).map {
                async {
                    windowActuatorHubRepository.getWindowActuatorHubAndUpdate(
                        it.systemId
                    )
                }
            }

            // awaitAll returns results in the order the requests were made. The first failure
            // publishes NetworkError or OtherError, clears the flag and returns, so neither list
            // is published.
            waHubAccessories.awaitAll().forEach { result ->
                result.onSuccess { hub ->
                    systems.add(hub)
                }.onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isProcessing = false,
                            exception = if (error.cause is UnknownHostException) {
                                LockConnectToRemoteDeviceException.NetworkError
                            } else {
                                LockConnectToRemoteDeviceException.OtherError
                            }
                        )
                    }
                    return@launch
                }
            }

            // Reached only when every hub request succeeded. Both lists replace the earlier ones.
            _uiState.update {
                it.copy(
                    isProcessing = false,
                    hubs = systems,
                    bridges = existBridgeList,
                    // A lock or house found missing at start stays reported.
                    exception = it.exception as? LockConnectToRemoteDeviceException.NotFoundLockException
                        ?: it.exception as? LockConnectToRemoteDeviceException.NotFoundHouseException
                )
            }
        }
    }

    /**
     * Replaces the whole state, including deviceType and any not-found exception. The selected id,
     * serial number and type fields are left unchanged.
     */
    fun reset() {
        _uiState.update { ConnectToHubUiState() }
    }

    /**
     * Resets only the connect result, so exception, the lists and the flag are kept.
     */
    fun resetConnectBleDeviceFailed() {
        _uiState.update {
            it.copy(
                connectBleDeviceState = ConnectBleDeviceState.DEFAULT
            )
        }
    }

    /**
     * The type comes from the serial number. It is null when the serial is null or when no type is
     * found for it. The type is mirrored into deviceType for the UI.
     */
    fun setSelectRemoteDeviceIdAndType(
        remoteDeviceId: String?,
        remoteSerialNumber: String?
    ) {
        this.remoteDeviceId = remoteDeviceId
        this.remoteSerialNumber = remoteSerialNumber
        remoteDeviceType = SerialNumberCollectorUtil.getDeviceType(remoteSerialNumber)?.let {
            AAEDeviceType.fromString(it)
        }
        _uiState.update {
            it.copy(
                deviceType = remoteDeviceType
            )
        }
    }

    /**
     * DEFAULT is the starting value and the value restored by resetConnectBleDeviceFailed.
     * BRIDGE_MAX_CONNECTIONS comes only from the 461 response in connectToBridge.
     */
    enum class ConnectBleDeviceState {
        SUCCESS, HUB_FAIL, BRIDGE_MAX_CONNECTIONS, BRIDGE_FAIL, DEFAULT
    }

    /**
     * Immutable snapshot that is replaced with copy on every change. The exception field holds
     * either the not-found results from init or the network errors from the other operations.
     */
    data class ConnectToHubUiState(
        val isProcessing: Boolean = false,
        val connectBleDeviceState: ConnectBleDeviceState = ConnectBleDeviceState.DEFAULT,
        val deviceType: AAEDeviceType? = null,
        val hubs: List<WindowActuatorHub> = emptyList(),
        val bridges: List<Bridge> = emptyList(),
        val exception: LockConnectToRemoteDeviceException? = null,
    )
}
