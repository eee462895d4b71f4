package com.quabevan.ble.connection

import com.quabevan.ble.connection.supporting.Command
import com.quabevan.model.Lock
import com.quabevan.model.supporting.position.LockPosition
import com.quabevan.network.AuResult

/**
 * A connection to a [Lock].
 */
interface Connection {
    /**
     * Read-only here, so callers cannot swap the target lock through this interface. Decorators
     * get only a Connection, so this is how they reach the lock.
     */
    val lock: Lock

    /**
     * Is the connection currently open
     */
    fun isConnected(): Boolean

    /**
     * Open a connection to the lock.
     */
    suspend fun open(): AuResult<LockPosition>

    /**
     * Send a [Command] to the current connection
     */
    suspend fun send(command: Command): AuResult<*>

    /**
     * Send a block of [Command] to the current connection
     */
    suspend fun sendArray(vararg commands: Command): AuResult<Map<Command, AuResult<*>>>

    /**
     * Close the connection
     */
    suspend fun close()
}
