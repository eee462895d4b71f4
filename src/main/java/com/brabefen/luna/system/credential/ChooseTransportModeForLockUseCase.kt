/*
 * Decides which transport mode a lock operation should use. The invoke operator returns fixed
 * modes unchanged and sends Seamless requests to rePrioritySeamlessMode, which runs on the IO
 * dispatcher and asks checkOnlineStatus whether a remote path is reachable. checkOnlineStatus
 * picks exactly one probe (bridge, hub or remote device) based on what the lock has. The hub and
 * remote-device probes also refresh the given lock from freshly fetched lock info. Probe failures
 * are mapped to false rather than thrown to the caller.
 */
package com.brabefen.luna.system.credential

import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.model.remoteDevice.RemoteDeviceStatus
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.orchestra.util.mapBothValue
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.utils.AuResult
import io.reactivex.Single
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Holds no mutable state of its own, so one instance can serve concurrent calls. All lookups go
 * through the two injected repositories or the static API client.
 */
@StabilityInferred(parameters = 0)
class ChooseTransportModeForLockUseCase @Inject constructor(
    private val bridgeRepository: BridgeRepository,
    private val lockRepository: LockRepository
) {

    companion object {
        /**
         * Shared by every instance and tagged with the class's simple name.
         */
        val LOG: Logger = LoggerFactory.getLogger(ChooseTransportModeForLockUseCase::class.java.simpleName)
    }

    /**
     * Fetches the lock info, passes a Lock built from the JSON to lock.update, then reads the hub
     * state from the updated lock. A failed fetch yields false.
     */
    @VisibleForTesting
    suspend fun getHubOnlineStatus(
        lockRepository: LockRepository,
        lock: Lock
    ): Boolean =
        with(lockRepository.getLockInfoJsonObject(lock.ID)) {
            // The if/else returns the same Boolean as isHubOnline().
            mapBothValue(
                onSuccess = { jsonObject ->
                    lock.update(Lock(jsonObject))
                    if (lock.isHubOnline()) {
                        true
                    } else {
                        false
                    }
                },
                onFailure = { false }
            )
        }

    /**
     * Follows the same fetch-and-update path as the hub probe. It is true only when a remote
     * device exists and its current status is ONLINE; a null remoteDevice gives false.
     */
    @VisibleForTesting
    suspend fun getRemoteOnlineStatus(
        lockRepository: LockRepository,
        lock: Lock
    ): Boolean {
        return lockRepository.getLockInfoJsonObject(lock.ID).mapBothValue(
            onSuccess = { jsonObject ->
                lock.update(Lock(jsonObject))
                lock.remoteDevice?.currentStatus == RemoteDeviceStatus.ONLINE
            },
            onFailure = { false }
        )
    }

    private suspend fun getBridgeOnlineStatus(lock: Lock, bridgeRepository: BridgeRepository): Boolean {
        val bridge = lock.bridge
        // There are two probes. With the feature flag on and hyperbridge enabled, a single suspend
        // call answers. Otherwise two Rx requests are combined.
        if (AppFeaturesModel.enableCheckForBridgeIsOnline() && bridge.isHyperbridgeEnabled) {
            // The when is exhaustive over AuResult, so no else branch is needed. A Failure is
            // logged and treated as offline.
            return when (val checkBridgeStatus = bridgeRepository.isBridgeOnline(bridge.ID)) {
                is AuResult.Success -> {
                    LOG.debug("start judging lock's bridge's status: ${checkBridgeStatus.value}")
                    checkBridgeStatus.value
                }
                is AuResult.Failure -> {
                    LOG.error("get bridge online status error", checkBridgeStatus.error)
                    false
                }
            }
        } else {
            LOG.debug("start choosing transport mode")
            // bridge online state and remote lock status are requested together
            return try {
                // Neither Single is subscribed until zip is awaited, so both requests run
                // together.
                val isOlympusBridgeOnlineSingle = bridgeRepository.isBridgeOnlineRx(bridge.ID)
                val bridgeLockStatusSingle = BrabeFenAPIClient.getRemoteLockStatus(lock)
                Single.zip(
                    isOlympusBridgeOnlineSingle,
                    bridgeLockStatusSingle
                ) { isBridgeOnline, remoteStatus ->
                    LOG.debug(
                        "bridgeOnline: $isBridgeOnline \t hasRemoteStatus: ${remoteStatus.hasKnownState()}, " +
                            "we can use the Transport Bridge"
                    )
                    // Both conditions must hold. An online bridge whose lock status is unknown
                    // still gives false.
                    isBridgeOnline && remoteStatus.hasKnownState()
                }.onErrorReturn {
                    LOG.debug("error to got remote bridge, error ${it.message}, we can't use the Transport Bridge ")
                    false
                }.await()
            } catch (e: Exception) {
                LOG.debug("error to got remote bridge, error ${e.message}, we can't use the Transport Bridge ")
                false
            }
        }
    }

    /**
     * Example: a Seamless.PreferConnect request for a lock without remote connect comes back as
     * BLEOnly. BLEOnly, ConnectOnly and BLEWeakReference always come back unchanged.
     */
    suspend operator fun invoke(lock: Lock, requestTransport: TransportMode): TransportMode {
        return when (requestTransport) {
            is TransportMode.BLEOnly, is TransportMode.ConnectOnly, is TransportMode.BLEWeakReference -> {
                requestTransport
            }
            is TransportMode.Seamless -> {
                LOG.debug("Seamless, chosen again")
                rePrioritySeamlessMode(lock, requestTransport)
            }
        }.also {
            LOG.debug(
                "original TransportMode is $requestTransport, " +
                    "update TransportMode to $it"
            )
        }
    }

    /**
     * Checks whether the lock's smart Connect, smart Hub or remote device is online.
     * Returns null when the lock has none of them.
     */
    suspend fun checkOnlineStatus(lock: Lock): Boolean? =
        when {
            // The branches are checked in order, so a lock with both a bridge and a hub is judged
            // only by its bridge.
            lock.bridge != null -> {
                LOG.debug("The smartphone has a smart Connect. check the online status of the smart Connect.")
                getBridgeOnlineStatus(lock, bridgeRepository)
            }
            lock.hasHub() -> {
                LOG.debug("The smartphone has a smart Hub. check the online status of the smart Hub.")
                getHubOnlineStatus(lockRepository, lock)
            }
            // A remote device counts only while video streaming is enabled. Otherwise the result
            // falls through to null.
            lock.hasRemoteDevice() &&
                AppFeaturesModel.isVideoStreamingEnabled() -> {
                LOG.debug("The smartphone has a remote device. check the online status of the smart device.")
                getRemoteOnlineStatus(lockRepository, lock)
            }
            else -> {
                LOG.debug("The smart Connect now is not available, we prefer BLE connection")
                null
            }
        }

    private suspend fun rePrioritySeamlessMode(
        lock: Lock,
        requestTransport: TransportMode.Seamless,
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ): TransportMode = withContext(dispatcher) {
        // The order matters. Lacking remote connect overrides any preference, and only PreferBLE
        // reaches the concurrent branch.
        when {
            !lock.hasRemoteConnect() -> {
                LOG.debug("Do not have bridge, using the BLE only")
                TransportMode.BLEOnly(requestTransport.BLEConnection)
            }
            requestTransport !is TransportMode.Seamless.PreferBLE -> {
                LOG.debug("Check smart Connect firstly")
                // A true result selects PreferConnect and false selects PreferBLE. Both keep the
                // request's BLEConnection.
                checkOnlineStatus(lock)?.run {
                    LOG.debug("re-priority the seamless transport")
                    if (this) {
                        LOG.debug("The smart Connect now is available")
                        TransportMode.Seamless.PreferConnect(requestTransport.BLEConnection)
                    } else {
                        TransportMode.Seamless.PreferBLE(requestTransport.BLEConnection)
                    }
                } ?: run {
                    LOG.debug("It is impossible to reach here. hasRemoteConnect but do not have bridge and hub")
                    TransportMode.BLEOnly(requestTransport.BLEConnection)
                }
            }
            else -> {
                LOG.debug("Check BLE firstly")
                // The BLE open and the online check start together. Because they are children of
                // withContext, the function returns only after both finish, even when an earlier
                // branch already decided.
                val hasBLEConnection = async {
                    requestTransport.connection.open(lock)
                }

                val hasSmartConnect = async {
                    checkOnlineStatus(lock)
                }

                when {
                    (lock.hasAuthorizedConnection()) -> {
                        LOG.debug("We have BLE connection, so don't check smart Connect.")
                        TransportMode.Seamless.PreferBLE(requestTransport.BLEConnection)
                    }
                    hasBLEConnection.await() is AuResult.Success -> {
                        LOG.debug("We have BLE connection, so don't check smart Connect.")
                        TransportMode.Seamless.PreferBLE(requestTransport.BLEConnection)
                    }
                    // Compared with true because the result may be null. Both false and null lead
                    // to BLEOnly.
                    hasSmartConnect.await() == true -> {
                        LOG.debug("The smart Connect now is available")
                        TransportMode.Seamless.PreferConnect(requestTransport.BLEConnection)
                    }
                    else -> TransportMode.BLEOnly(requestTransport.BLEConnection)
                }
            }
        }
    }
}
