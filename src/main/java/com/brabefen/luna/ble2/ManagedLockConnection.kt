package com.brabefen.luna.ble2

import com.brabefen.luna.model.Lock
import com.brabefen.luna.utils.AuResult

/**
 * Holds at most one [LockConnection], for the lock it was last opened on. Opening the same lock
 * again reuses that connection; opening another lock first shuts the previous one down.
 */
open class ManagedLockConnection {

    private var connection: LockConnection? = null

    open suspend fun open(lock: Lock): AuResult<Lock> {
        val current = synchronized(this) {
            connection?.takeIf { it.lock === lock } ?: run {
                connection?.shutdown()
                LockConnection(lock).also { connection = it }
            }
        }
        return current.openBLConnection()
    }

    open fun close() {
        take()?.shutdown()
    }

    open fun shutdownNow() {
        take()?.shutdownNow()
    }

    @Synchronized
    private fun take(): LockConnection? = connection.also { connection = null }
}
