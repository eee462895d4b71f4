package com.quabevan.ble.connection.decorators

import com.quabevan.ble.connection.Connection
import com.quabevan.ble.connection.supporting.Command
import com.quabevan.model.supporting.position.LockPosition
import com.quabevan.network.AuResult

/**
 * Keeps [connection] usable: commands sent while its link is closed open it again first.
 */
class PersistentConnectionDecorator(private val connection: Connection) : Connection by connection {

    override suspend fun send(command: Command): AuResult<*> {
        reopen()?.let { return it }
        return connection.send(command)
    }

    override suspend fun sendArray(vararg commands: Command): AuResult<Map<Command, AuResult<*>>> {
        reopen()?.let { return it }
        return connection.sendArray(*commands)
    }

    /** Opens the link when it is closed; the failure when it can't be opened. */
    private suspend fun reopen(): AuResult.Failure? {
        if (connection.isConnected()) return null
        return when (val opened: AuResult<LockPosition> = connection.open()) {
            is AuResult.Failure -> opened
            is AuResult.Success -> null
        }
    }
}
