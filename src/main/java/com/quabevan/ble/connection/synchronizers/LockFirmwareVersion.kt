/*
 * Asks the remote repository for firmware update info for the connected lock, sending its id and
 * its firmware versions.
 */
package com.quabevan.ble.connection.synchronizers

import com.quabevan.BrabeFen
import com.quabevan.ble.connection.Connection
import com.quabevan.network.AuResult

class LockFirmwareVersion(mLockConnection: Connection) {

    private val connection = mLockConnection

    suspend fun checkForUpdates(): AuResult<FirmwareUpdateInfoResponse>? {
        // Returns null without any request when the lock has no id.
        return connection.lock.id?.let {
            BrabeFen.remoteRepo.getLockFirmwareUpdateInfo(it, connection.lock.firmwareVersions)
        }
    }
}
