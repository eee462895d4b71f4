/*
 * Provides the shared base for direct device connections. Subclasses supply the transport through
 * performSendCommand, the reason-taking disconnect and lock creation, and this class maps the
 * public calls onto those with fixed reasons and flags. In send, preconditions are checked first,
 * then the command is transmitted. For non-unit commands, a BALANCED connection lock is held while
 * awaiting the reply, and both phases are timed. Every outcome goes to the command hook when a
 * connection type is known, and failures are also logged and counted in deviceStats.
 */
package com.quabevan.base.device.communication.connection

import com.quabevan.base.device.communication.DeviceCommandHook
import com.quabevan.base.device.communication.DeviceConnectionTypesProvider
import com.quabevan.base.device.communication.DeviceStats
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.UnitDeviceCommand
import com.quabevan.base.device.communication.model.ConnectionLock
import com.quabevan.base.device.communication.model.ConnectionPriority
import com.quabevan.base.device.communication.model.ConnectionState
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.DisconnectionReason
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.exception.DeviceCommandException
import com.quabevan.base.exception.DeviceCommandResultException
import com.quabevan.base.exception.DeviceCommandResultTimeoutException
import com.quabevan.base.exception.DeviceConnectionException
import com.quabevan.base.exception.NoConnectionCancellationException
import com.quabevan.base.logging.Logger
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.mapError
import com.github.michaelbull.result.onFailure
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlinx.coroutines.flow.first

internal abstract class AbstractDirectConnection(
    deviceId: DeviceId,
    connectionType: ConnectionType?,
    deviceConnectionTypes: DeviceConnectionTypesProvider,
    private val commandHook: DeviceCommandHook
) : AbstractConnection(deviceId, connectionType, deviceConnectionTypes), DirectConnectionInternal {

    /**
     * Defaults to null, so subclasses without statistics skip the failure counting in send.
     */
    open val deviceStats: DeviceStats?
        get() = null

    abstract val log: Logger

    abstract fun disconnectAsync(reason: DisconnectionReason)

    abstract fun newConnectionLock(
        tag: String,
        connectionPriority: ConnectionPriority,
        loggable: Boolean
    ): ConnectionLock

    abstract suspend fun performSendCommand(command: DeviceCommand<*>): Result<Unit, DeviceCommandException>

    final override fun disconnectAsync() {
        disconnectAsync(DisconnectionReason.CLIENT)
    }

    /**
     * Locks requested through the public interface are always loggable; the per-command locks that
     * send creates pass false instead.
     */
    final override fun newConnectionLock(tag: String, connectionPriority: ConnectionPriority): ConnectionLock = newConnectionLock(tag, connectionPriority, true)

    final override suspend fun reconnect(connectTimeoutMillis: Long): Result<ConnectionState.Ready, DeviceConnectionException> {
        disconnectAsync(DisconnectionReason.RECONNECTION)
        // Suspends until the state flow reports a disconnected state, so connectAsync is not
        // issued while the old link is still closing.
        observeConnectionState().first { it is ConnectionState.IsDisconnected }
        connectAsync()
        return connect(connectTimeoutMillis)
    }

    final override suspend fun <T> send(command: DeviceCommand<T>): Result<T, DeviceCommandException> {
        // Set to the duration of the last performSendCommand call; it stays zero when
        // preconditions fail.
        var totalTime = Duration.ZERO
        // Time spent in awaitResult, measured only for non-unit commands; it stays zero for unit
        // commands.
        var commandLifetime = Duration.ZERO

        // Sends the command and records how long the sending took.
        suspend fun sendAndMeasure(command: DeviceCommand<T>): Result<Unit, DeviceCommandException> {
            val time = TimeSource.Monotonic.markNow()
            val result = performSendCommand(command)
            totalTime = time.elapsedNow()
            return result
        }

        var result: Result<T, DeviceCommandException>
        when (val preconditions = checkPreconditions(command)) {
            is Ok -> {
                try {
                    // Unit commands take no lock, and their awaitResult is cast directly without
                    // timing. Their await errors are passed through rather than wrapped as
                    // timeouts.
                    if (command is UnitDeviceCommand) {
                        result = when (val execResult = sendAndMeasure(command)) {
                            is Ok -> command.awaitResult() as Result<T, DeviceCommandException>
                            is Err -> Err(execResult.error)
                        }
                    } else {
                        // The tag joins instance id and class name, for example an instance id of
                        // 7 gives "cmd-7-" followed by the class name.
                        val lock = newConnectionLock(
                            tag = "cmd-${command.instanceId}-${command.className}",
                            connectionPriority = ConnectionPriority.BALANCED,
                            loggable = false
                        ).acquire()
                        try {
                            result = when (val execResult = sendAndMeasure(command)) {
                                is Ok -> {
                                    // Every error returned by awaitResult in this branch is
                                    // wrapped in DeviceCommandResultTimeoutException. It is
                                    // therefore counted as a result timeout in deviceStats further
                                    // down.
                                    result = measureTimedValue { command.awaitResult() }
                                        .let {
                                            commandLifetime = it.duration
                                            it.value
                                        }
                                        .mapError { DeviceCommandResultTimeoutException(command, it) }
                                    result
                                }
                                is Err -> Err(execResult.error)
                            }
                        } finally {
                            // Released in finally, so the lock is freed even when sending or
                            // awaiting throws, including the cancellation caught below.
                            lock.release()
                        }
                    }
                } catch (e: NoConnectionCancellationException) {
                    // A lost connection during sending or waiting becomes an Err carrying the
                    // exception's status instead of propagating out of send.
                    result = Err(DeviceCommandResultException(command, e.status, e))
                }
            }
            is Err -> result = preconditions
        }
        // The hook sees successes and failures alike, but only when connectionType is non-null.
        connectionType?.also { commandHook.onCommandResult(deviceId, command, it, result, totalTime, commandLifetime) }
        result.onFailure { error ->
            log.w(error, "Can't send command #${command.instanceId} $command")
            deviceStats?.also {
                // Wrapped await failures are reported as timeouts; precondition, sending and
                // connection-loss errors are reported by their status.
                if (error is DeviceCommandResultTimeoutException) {
                    it.reportCommandResultTimeout()
                } else {
                    it.reportCommandSendingError(error.status)
                }
            }
        }
        return result
    }
}
