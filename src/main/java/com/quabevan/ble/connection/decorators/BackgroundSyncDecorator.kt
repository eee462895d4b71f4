package com.quabevan.ble.connection.decorators

import com.quabevan.Log
import com.quabevan.ble.connection.Connection
import com.quabevan.ble.connection.TimeUpdater
import com.quabevan.ble.connection.synchronizers.LockLogSynchronizer
import com.quabevan.model.supporting.position.LockPosition
import com.quabevan.network.AuResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Once [connection] is open, brings the lock up to date in the background: its clock and time
 * zone are set from the phone's, and the events of its log are uploaded to the server.
 */
class BackgroundSyncDecorator(private val connection: Connection) : Connection by connection {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The sync started by the last open, if any. */
    var sync: Job? = null
        private set

    override suspend fun open(): AuResult<LockPosition> =
        connection.open().also { opened ->
            if (opened is AuResult.Success) {
                sync = scope.launch {
                    try {
                        TimeUpdater(connection).sync()
                        LockLogSynchronizer(connection).uploadLockEvents()
                    } catch (e: Exception) {
                        Log.w(TAG, "Background sync of ${connection.lock} failed", e)
                    }
                }
            }
        }

    companion object {
        private val TAG = BackgroundSyncDecorator::class.java.simpleName
    }
}
