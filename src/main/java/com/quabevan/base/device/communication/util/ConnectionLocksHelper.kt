/*
 * Keeps the list of held connection locks and reports every change in count to the owning
 * Contract. Locks made by newConnectionLock are inner objects whose onAcquire and onRelease call
 * acquireLock and releaseLock, so the lock objects themselves drive the list. Every access,
 * including snapshots and withConnectionLocks, synchronizes on the list. Contract callbacks run
 * while that monitor is held.
 */
package com.quabevan.base.device.communication.util

import androidx.annotation.GuardedBy
import com.quabevan.base.device.communication.model.ConnectionLock
import com.quabevan.base.device.communication.model.ConnectionPriority
import com.quabevan.base.logging.Logger

internal class ConnectionLocksHelper(private val contract: Contract) {

    @GuardedBy("itself")
    private val connectionLocks = ArrayList<ConnectionLock>()

    fun acquireLock(connectionLock: ConnectionLock) {
        synchronized(connectionLocks) {
            // 2 is the verbose log level
            if (connectionLock.loggable && contract.log.isLoggable(2)) {
                contract.log.v("Acquiring connection lock '${connectionLock.tag}', priority=${connectionLock.connectionPriority} @ ${contract.description()}...")
            }

            // The list allows duplicates, so acquiring the same lock twice adds it twice. One
            // release then leaves the count at 1.
            connectionLocks.add(connectionLock)
            // The count is taken after the add, so the first lock reports 1.
            contract.onConnectionLockAcquired(connectionLocks.size)
        }
    }

    fun releaseLock(connectionLock: ConnectionLock) {
        synchronized(connectionLocks) {
            if (connectionLock.loggable && contract.log.isLoggable(2)) {
                contract.log.v("Releasing connection lock '${connectionLock.tag}' @ ${contract.description()}...")
            }

            // Removes one occurrence. If the lock is absent the list is unchanged, but the
            // callback still fires with the same count.
            connectionLocks.remove(connectionLock)
            contract.onConnectionLockReleased(connectionLocks.size)
        }
    }

    fun getSnapshot(): List<ConnectionLock> {
        // Returns a copy, so callers can iterate without holding the monitor.
        return synchronized(connectionLocks) { connectionLocks.toList() }
    }

    fun newConnectionLock(tag: String, connectionPriority: ConnectionPriority, loggable: Boolean): ConnectionLock {
        return ConnectionLockImpl(tag, connectionPriority, loggable)
    }

    fun <T> withConnectionLocks(block: List<ConnectionLock>.() -> T): T {
        // The block sees the live list under the monitor, so other threads cannot acquire or
        // release until it returns.
        return synchronized(connectionLocks) { connectionLocks.block() }
    }

    interface Contract {
        fun description(): String
        fun onConnectionLockAcquired(count: Int)
        fun onConnectionLockReleased(count: Int)
        val log: Logger
    }

    /**
     * Inner class so the lock can reach this helper's acquireLock and releaseLock.
     */
    private inner class ConnectionLockImpl(override val tag: String, override val connectionPriority: ConnectionPriority, override val loggable: Boolean) : ConnectionLock() {
        override fun onAcquire() {
            acquireLock(this)
        }

        override fun onRelease() {
            releaseLock(this)
        }
    }
}
