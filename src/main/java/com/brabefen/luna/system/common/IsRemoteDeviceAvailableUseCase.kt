/*
 * Reports whether a lock can be reached right now through a bridge, a hub or a remote device.
 * invoke picks exactly one check, in that priority order. The hub and remote-device checks fetch
 * fresh lock info JSON and update the passed Lock in place before reading its status, so callers
 * see their Lock object changed. Every repository failure is turned into false rather than thrown,
 * so offline and unknown look the same to callers.
 */
package com.brabefen.luna.system.common

import androidx.annotation.VisibleForTesting
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.model.remoteDevice.RemoteDeviceStatus
import com.brabefen.luna.orchestra.util.mapBothValue
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.utils.AuResult
import com.google.gson.JsonObject
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * the use case deducting is the remote device online or not
 */
class IsRemoteDeviceAvailableUseCase @Inject constructor(
    private val bridgeRepository: BridgeRepository,
    private val lockRepository: LockRepository
) {

    suspend operator fun invoke(lock: Lock): Boolean {
        // The first matching branch wins. A lock that has both a bridge and a hub is judged only
        // by its bridge, and the hub is never queried.
        return when {
            lock.hasBridge() -> {
                LOG.debug("The lock has a bridge. check the online status of the bridge.")
                checkBridgeOnlineStatus(lock, bridgeRepository, lockRepository)
            }
            lock.hasHub() -> {
                LOG.debug("The lock has a hub. check the online status of the hub.")
                getHubOnlineStatus(lockRepository, lock)
            }
            lock.hasRemoteDevice() -> {
                LOG.debug("The lock has a remote device. check the online status of the remote device.")
                getRemoteOnlineStatus(lockRepository, lock)
            }
            else -> false.also {
                LOG.debug("The Wi-Fi connect now is not available")
            }
        }
    }

    /**
     * judge the hub status
     */
    @VisibleForTesting
    suspend fun getHubOnlineStatus(lockRepository: LockRepository, lock: Lock): Boolean {
        // The fetched JSON is turned into a Lock and merged into the caller's lock before
        // isHubOnline is read, so the answer reflects the fetched data rather than stale fields.
        return lockRepository
            .getLockInfoJsonObject(lock.id)
            .mapBothValue(
                onFailure = { _: Throwable -> false },
                onSuccess = { lockJoStatus: JsonObject ->
                    lock.update(Lock(lockJoStatus))
                    lock.isHubOnline()
                }
            )
    }

    /**
     * judge the remote device status
     */
    @VisibleForTesting
    suspend fun getRemoteOnlineStatus(lockRepository: LockRepository, lock: Lock): Boolean {
        return lockRepository
            .getLockInfoJsonObject(lock.id)
            .mapBothValue(
                onFailure = { _: Throwable -> false },
                onSuccess = { lockJoStatus: JsonObject ->
                    lock.update(Lock(lockJoStatus))
                    lock.remoteDevice?.currentStatus == RemoteDeviceStatus.ONLINE
                }
            )
    }

    private suspend fun checkBridgeOnlineStatus(
        lock: Lock,
        bridgeRepository: BridgeRepository,
        lockRepository: LockRepository
    ): Boolean {
        return lock.bridge.let {
            bridgeRepository.isBridgeOnline(it.id).let { result ->
                when (result) {
                    is AuResult.Success -> {
                        LOG.debug("start judging lock's bridge's status: ${result.value}")
                        if (result.value) {
                            // When the bridge reports online, true comes back directly only if the
                            // feature flag is on and the bridge is hyperbridge-enabled. Example:
                            // bridge online, flag on, hyperbridge off leads to the result of
                            // hasKnownStatus(lock.id).
                            if (!AppFeaturesModel.enableCheckForBridgeIsOnline() || !it.isHyperbridgeEnabled) {
                                // the lock's own known status decides
                                lockRepository.hasKnownStatus(lock.id)
                            } else true
                        } else {
                            false
                        }
                    }
                    is AuResult.Failure -> {
                        // The error is only logged, and the lock is treated as offline.
                        LOG.error("get bridge online status error", result.error)
                        false
                    }
                }
            }
        }
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(IsRemoteDeviceAvailableUseCase::class.java.simpleName)
    }
}
