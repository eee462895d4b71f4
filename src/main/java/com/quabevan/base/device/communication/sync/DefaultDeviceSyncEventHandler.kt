/*
 * Collects device sync events from DeviceSyncService and reports each one to the remote data
 * repository. Calling init starts collection in a Default-dispatcher scope. Each event is passed
 * to handleSyncEvent, which requires a lock id and then dispatches on the event type: offline key
 * changes, lock parameter writes, device log events and host lock info. Server failures are only
 * logged, so those four types always return true. Any other type returns false, and init logs it
 * as unhandled.
 */
package com.quabevan.base.device.communication.sync

import com.quabevan.BrabeFen
import com.quabevan.BrabeFenV2
import com.quabevan.base.device.communication.model.UnityHostLockInfo
import com.quabevan.base.device.communication.sync.model.DeviceSyncEvent
import com.quabevan.base.device.model.PeripheralType
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.Logger
import com.quabevan.base.util.requireDeviceType
import com.quabevan.ble.supporting.OfflineKey
import com.quabevan.data.RemoteDataRepo
import com.quabevan.network.AuResult
import com.quabevan.network.convert
import com.quabevan.network.model.lock.LockEntity
import com.quabevan.util.toHexString
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Result
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

open class DefaultDeviceSyncEventHandler(
    private val deviceSyncService: DeviceSyncService
) {

    /**
     * Secondary constructor that takes the sync service from the core object.
     */
    @Suppress("unused")
    constructor(core: BrabeFenV2) : this(core.deviceSyncService)

    /**
     * Runs the collector started by init on the Default dispatcher.
     */
    val coroutineScope = CoroutineScope(Dispatchers.Default)
    /**
     * Subclasses may override this; by default it returns the shared companion logger.
     */
    open val log: Logger
        get() = logger

    /**
     * Read from the global BrabeFen holder on every call, not captured at construction.
     */
    private fun getRemoteRepo(): RemoteDataRepo {
        return BrabeFen.remoteRepo
    }

    open suspend fun handleSyncEvent(event: DeviceSyncEvent): Boolean {
        val deviceId = event.deviceId
        // Runs before any branch, so every event type goes through the lock-type check.
        deviceId.requireDeviceType(PeripheralType.Lock)

        return when (event) {
            is DeviceSyncEvent.OfflineKeyUpdated -> {
                // For example, a DELETED action is reported with the status "deleted".
                val loadStatus = when (event.action) {
                    DeviceSyncEvent.OfflineKeyUpdated.KeySyncAction.LOADED -> LOADED_JSON_KEY
                    DeviceSyncEvent.OfflineKeyUpdated.KeySyncAction.DELETED -> DELETED_JSON_KEY
                }

                // The handshake key is sent as a hex string, or null if absent; the last two
                // OfflineKey fields are always null here.
                val offlineKey = with(event.key) { OfflineKey(userId, slot, handshakeKey?.toHexString(), null, null) }
                val updateResult = getRemoteRepo().putDidUpdateOfflineKeyAndWait(deviceId.id, loadStatus, offlineKey)
                if (updateResult is AuResult.Failure) {
                    log.w(updateResult.error, "Can't report offline key update to the server")
                }

                true
            }
            is DeviceSyncEvent.LockParametersUpdated -> {
                val updateResult = getRemoteRepo().putDidWriteLockParameters(
                    deviceId = deviceId,
                    parameters = event.params
                )
                if (updateResult is AuResult.Failure) {
                    log.e(updateResult.error, "Can't report lock parameter to the server")
                }
                true
            }
            is DeviceSyncEvent.DeviceLogEventReceived -> {
                // A log event without JSON uploads nothing but still counts as handled.
                event.eventJson?.let {
                    val uploadResult = getRemoteRepo().postLockEventData(
                        deviceId.id,
                        it
                    )

                    if (uploadResult is AuResult.Failure) {
                        log.e(uploadResult.error, "Can't report device log event to server")
                    }
                }

                true
            }
            is DeviceSyncEvent.UnityHostLockInfoUpdated -> {
                val updateResult =
                    updateHostLockInfo(event.deviceId.id, event.hostLockInfo)

                // This call returns a michaelbull Result, so failure is detected as Err rather
                // than AuResult.Failure.
                if (updateResult is Err) {
                    log.e(updateResult.error, "Can't report unity host lock info to server")
                }

                true
            }
            else -> {
                log.w("Device Sync Event $event received but not handled")
                false
            }
        }
    }

    private suspend fun updateHostLockInfo(
        lockID: String,
        unityHostLockInfo: UnityHostLockInfo
    ): Result<LockEntity, Throwable> {
        // Builds a body such as {"hostLockInfo":{"productID":…,"productTypeID":…}}, sends it as a
        // raw lock update, and converts the AuResult into a Result.
        return JsonObject().apply {
            val hostLockInfo = JsonObject().apply {
                addProperty("productID", unityHostLockInfo.productId)
                addProperty("productTypeID", unityHostLockInfo.productType)
            }

            add("hostLockInfo", hostLockInfo)
        }.let {
            getRemoteRepo().updateRawLock(
                lockID,
                it
            )
        }.convert()
    }

    fun init() {
        // Events are handled one at a time inside onEach, so a slow server call delays the next
        // event.
        deviceSyncService.observeSyncEvents(null).onEach { event ->
            log.d("Device sync event: $event")

            val handled = handleSyncEvent(event)
            if (!handled) {
                log.i("Unhandled device sync event: $event received!")
            } else {
                log.i("Handled device sync event: $event received! ")
            }
        }.launchIn(coroutineScope)
    }

    companion object Companion {
        /**
         * Status strings sent with offline key updates; see handleSyncEvent.
         */
        const val LOADED_JSON_KEY = "loaded"
        const val DELETED_JSON_KEY = "deleted"
        private val logger = BrabeFenLogging.getLogger("DefaultDeviceSyncEventHandler")
    }
}
