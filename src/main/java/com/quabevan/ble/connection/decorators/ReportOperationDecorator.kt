/*
 * Wraps a connection so that each lock, unlock and unlatch the lock carries out is logged to the
 * server after its result comes back. The caller always gets the connection's own result
 * unchanged, and a report that fails is only logged as a warning.
 */
package com.quabevan.ble.connection.decorators

import com.quabevan.BrabeFen
import com.quabevan.Log
import com.quabevan.ble.connection.Connection
import com.quabevan.ble.connection.supporting.Command
import com.quabevan.ble2.LockAction
import com.quabevan.network.AuResult

/**
 * Reports each lock, unlock and unlatch that [connection] carries out to the server's activity
 * log.
 */
class ReportOperationDecorator(private val connection: Connection) : Connection by connection {

    override suspend fun send(command: Command): AuResult<*> =
        connection.send(command).also { report(command, it) }

    /**
     * A batch that failed as a whole reports nothing; otherwise each command is reported with its
     * own outcome.
     */
    override suspend fun sendArray(vararg commands: Command): AuResult<Map<Command, AuResult<*>>> =
        connection.sendArray(*commands).also { result ->
            if (result is AuResult.Success) result.value.forEach { (command, outcome) -> report(command, outcome) }
        }

    private suspend fun report(command: Command, outcome: AuResult<*>) {
        val action = when (command) {
            is Command.Lock -> LockAction.LOCK
            is Command.Unlock -> LockAction.UNLOCK
            is Command.Unlatch -> LockAction.UNLATCH
            else -> return
        }
        // Refused or failed commands are not reported.
        if (outcome !is AuResult.Success) return
        val logged = BrabeFen.remoteRepo.logLockOperation(connection.lock, action)
        if (logged is AuResult.Failure) Log.w(TAG, "Failed to report $action", logged.error)
    }

    companion object {
        private val TAG = ReportOperationDecorator::class.java.simpleName
    }
}
