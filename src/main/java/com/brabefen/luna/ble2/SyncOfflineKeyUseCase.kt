/*
 * Pushes a lock's pending offline handshake-key changes to the lock over Bluetooth and records
 * each change with the lock repository. The flow can first refresh lock info over the connection,
 * then reloads the lock from the repository and takes its created and deleted key sets. With
 * nothing pending, it marks the lock info as synced and caches it; otherwise it needs an
 * Admin-level connection. Deletions run before writes, and each one is reported back. `invokeRx`
 * exposes the same flow as a `Completable`.
 */
package com.brabefen.luna.ble2

import android.annotation.SuppressLint

import androidx.compose.runtime.internal.StabilityInferred

import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.ble2.BrabeFenEncryption
import com.brabefen.ble2.PeripheralInfoCache
import com.brabefen.luna.model.Lock
import com.brabefen.luna.orchestra.util.mapBoth
import com.brabefen.luna.orchestra.util.onError
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.quabevan.util.Data
import com.august.ble2.exceptions.BluetoothException
import com.google.gson.JsonObject

import io.reactivex.Completable

import kotlinx.coroutines.rx2.rxCompletable

import org.slf4j.LoggerFactory

import javax.inject.Inject

@StabilityInferred(parameters = 0)
class SyncOfflineKeyUseCase @Inject constructor(
    private val lockRepository: LockRepository
) {

    @SuppressLint("MissingPermission")
    @Throws(InterruptedException::class, BluetoothException::class)
    suspend operator fun invoke(lock: Lock, refreshLockInfo: Boolean) {
        // This one connection object is used for the refresh, the permission check and every key
        // write below.
        val bluetoothConnection = BrabeFenBluetoothManager.getInstance().weakConnection
        if (refreshLockInfo) {
            bluetoothConnection.lockInfo.refreshAndWait(
                bluetoothConnection,
                lock.type,
                lock.capabilities
            )
        }

        val lockId = lock.getID()
        // A repository failure rethrows its error, so the method stops before any Bluetooth write.
        // On success the JSON becomes a `Lock` that is merged into the caller's `lock`, so the key
        // sets below come from the reloaded data.
        lockRepository.getLockInfoJsonObject(lockId).mapBoth(onSuccess = {
            it.toLock()
        }, onFailure = { fail -> throw fail.error })
            .also { lock.update(it) }

        // Copying into sets drops duplicate keys; null entries stay but are skipped by
        // `filterNotNull` in the loops.
        val deletedKeys: MutableSet<Lock.Key?> = HashSet(lock.deletedKeys)
        val createdKeys: MutableSet<Lock.Key?> = HashSet(lock.createdKeys)

        val lockInfo = lock.lockInfo ?: lock.createLockInfo()

        // With no pending changes the lock is treated as already in sync, and Admin permission is
        // not checked.
        if (createdKeys.isEmpty() && deletedKeys.isEmpty()) {
            logger.info(
                "There are no handshake keys that need to be updated on lock {}",
                BrabeFenUtils.idLogHash(
                    lock.getID()
                )
            )
            lockInfo.setHandshakeKeySynced(true)
            PeripheralInfoCache.getInstance().putPeripheralInfo(lockInfo)
            return
        }

        logger.info(
            "There are {} created keys and {} deleted keys that need to be updated on lock {}",
            createdKeys.size, deletedKeys.size,
            BrabeFenUtils.idLogHash(lock.getID())
        )

        val permissionLevel: BrabeFenEncryption.PermissionLevel? =
            bluetoothConnection.connection().permissionLevel
        // Returning here skips `setHandshakeKeySynced(true)`, so the lock info is neither marked
        // synced nor cached.
        if (permissionLevel != BrabeFenEncryption.PermissionLevel.Admin) {
            logger.warn(
                "Could not update the offline keys because the Bluetooth connection has permission level {}." +
                        "You'll need to reconnect with an online key in order to update the offline keys.",
                permissionLevel
            )
            return
        }

        // Deletes run first, so if a slot appears in both sets, say slot 3, it is cleared and then
        // holds the newly written key.
        for (deletedKey in deletedKeys.filterNotNull()) {
            bluetoothConnection.sendDeleteHandshakeKeyAndWait(deletedKey.slot)
            // If the deleted key is on the same slot as the current handshake key, clear the current handshake key
            if (lockInfo.getHandshakeKeyIndex() == deletedKey.slot) {
                lockInfo.clearHandshakeKey()
            }
            // A reporting failure is only logged and the loop goes on; a Bluetooth failure in the
            // send call throws and ends the whole sync.
            lockRepository.putDidUpdateOfflineKey(lock.getID(), "deleted", deletedKey).onError {
                // Log error and continue
                logOfflineKeysUpdateFailure(it)
            }
        }

        for (createdKey in createdKeys.filterNotNull()) {
            // The key is stored as a hex string and written to the lock as raw bytes.
            val createdKeyBytes = Data.hexToBytes(createdKey.key)
            bluetoothConnection.sendWriteHandshakeKeyAndWait(createdKeyBytes, createdKey.slot)
            lockRepository.putDidUpdateOfflineKey(lock.getID(), "loaded", createdKey).onError {
                // Log error and continue
                logOfflineKeyUpdateFailure(it)
            }
            // Only user keys become the lock info's handshake key; if several user keys are
            // created, the last one written stays set.
            if (createdKey.isUserKey) {
                lockInfo.setHandshakeKey(createdKeyBytes, createdKey.slot)
            } else {
                logger.debug("The slot is " + createdKey.slot + ", can't be updated for this lock info")
            }
        }

        lockInfo.setHandshakeKeySynced(true)
        PeripheralInfoCache.getInstance().putPeripheralInfo(lockInfo)
    }

    @Throws(InterruptedException::class, BluetoothException::class)
    fun invokeRx(lock: Lock, refreshLockInfo: Boolean): Completable = rxCompletable {
        invoke(lock, refreshLockInfo)
    }

    companion object {
        private val logger = LoggerFactory.getLogger(SyncOfflineKeyUseCase::class.simpleName)
        private fun AuResult.Success<JsonObject>.toLock() = Lock(value)
        private fun logOfflineKeysUpdateFailure(it: Throwable) {
            logger.warn("Updating Offline keys failed with error", it)
        }
        private fun logOfflineKeyUpdateFailure(it: Throwable) {
            logger.warn(
                "Updating Offline key failed with error. This could occur if the key has already been loaded.",
                it
            )
        }
    }

}
