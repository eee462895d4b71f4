package com.quabevan.base.device.communication.connection

import com.quabevan.base.device.communication.model.ConnectionLock
import com.quabevan.base.device.communication.model.ConnectionPriority
import com.quabevan.base.device.communication.model.ConnectionState
import com.quabevan.base.device.communication.model.awaitConnectionReady
import com.quabevan.base.exception.DeviceConnectionException
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

interface DirectConnection : DeviceConnection {

    /**
     * Request a connection to device.
     */
    suspend fun connect(): Result<ConnectionState.Ready, DeviceConnectionException>

    /**
     * Requests a connection to device.
     * When awaiting for connection your coroutine is suspended until the new state is emitted.
     * It might happen that the device won't be connected until timeoutMillis period passes or maybe will never be connected if the device is turned off.
     */
    suspend fun connect(timeoutMillis: Long): Result<ConnectionState.Ready, DeviceConnectionException> {
        // The connect request is issued first, then the state flow is watched for up to
        // timeoutMillis; nothing here cancels the request if the wait fails.
        connectAsync()

        return try {
            val connectionState = observeConnectionState()
                .awaitConnectionReady(timeoutMillis)
            Ok(connectionState)
        } catch (e: Throwable) {
            //could be
            // TimeoutCancellationException
            // CancellationException
            // DeviceConnectionException
            if (e is CancellationException && e !is TimeoutCancellationException) {
                throw e
            } else {
                // A DeviceConnectionException is returned unchanged; any other failure is wrapped
                // with a "Can't connect" message.
                val exception = when (e) {
                    is DeviceConnectionException -> e
                    else -> DeviceConnectionException("Can't connect - ${e.message}", e)
                }
                Err(exception)
            }
        }
    }

    /**
     * See [connect]
     *
     * This method returns immediately. Use [connectionState] to see the results.
     */
    fun connectAsync()

    /**
     * See [disconnect]
     *
     * This method returns immediately. Use [observeConnectionState] to see the results.
     */
    fun disconnectAsync()

    /**
     * Force a reconnection.
     */
    suspend fun reconnect(): Result<ConnectionState.Ready, DeviceConnectionException>

    suspend fun reconnect(connectTimeoutMillis: Long): Result<ConnectionState.Ready, DeviceConnectionException>

    /**
     * Request a disconnect of the device.
     */
    suspend fun disconnect(timeoutMillis: Long = 1000) {
        disconnectAsync()

        // Returns after the first IsDisconnected state or after timeoutMillis (1000 ms by
        // default), whichever comes first. A timeout is silent and reports no error.
        withTimeoutOrNull(timeoutMillis) {
            observeConnectionState()
                .first { it is ConnectionState.IsDisconnected }
        }
    }

    /**
     * Lock connection in non-disconnected state.
     */
    fun newConnectionLock(tag: String, connectionPriority: ConnectionPriority = ConnectionPriority.BALANCED) : ConnectionLock {
        // Locks are only available where an implementation overrides this; the default always
        // throws.
        throw UnsupportedOperationException()
    }

    /**
     * Observe connection states.
     */
    fun observeConnectionState(): SharedFlow<ConnectionState>
}
