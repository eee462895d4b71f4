package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import com.brabefen.luna.ble2.LockConnection
import com.brabefen.luna.model.Lock
import com.brabefen.luna.utils.AuResult

import java.util.concurrent.locks.ReentrantLock

/**
 * Holds a single [LockConnection]. Opening and closing the connection is guarded by a
 * [ReentrantLock] so that only one thread at a time replaces or shuts down the connection.
 */
class SynchronizedLockConnectionDelegate {
    private val lock = ReentrantLock()
    var connection: LockConnection? = null

    fun close() {
        lock.lock()
        shutdownConnection()
        lock.unlock()
    }

    /**
     * Opens a new connection to [lock] and returns the connected lock, or null on failure.
     */
    suspend fun openConnection(lock: Lock): Lock? {
        // Failure details are dropped; callers see only null.
        return when (val result = openBluetoothConnection(lock)) {
            is AuResult.Success -> result.value
            is AuResult.Failure -> null
        }
    }

    private fun shutdownConnection() {
        this.connection?.shutdown()
        this.connection = null
    }

    private suspend fun openBluetoothConnection(lock: Lock): AuResult<Lock> {
        this.lock.lock()
        try {
            // Any earlier connection is shut down first, so at most one is held.
            this.shutdownConnection()
            val connection = LockConnection(lock)
            // Stored even when opening fails, so close() still shuts it down.
            val lockResult = connection.openBLConnection().also {
                this.connection = connection
            }
            return lockResult
        } finally {
            this.lock.unlock()
        }
    }
}
