package com.quabevan.base.device.communication.command.core

import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.util.getSuperclassGenericTypeArgument
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * A command answered by one notification of type [N]: the first notification of that type that
 * [filterResponse] accepts, after the command was posted, is its result.
 */
abstract class SingleResponseCommand<N : DeviceNotification> : DeviceCommand<N>() {

    /** How long [awaitResult] waits for the response. */
    open val responseTimeoutMillis: Long = DEFAULT_RESPONSE_TIMEOUT_MILLIS

    private val responseClass: Class<N> = javaClass.getSuperclassGenericTypeArgument(0)

    private val response = CompletableDeferred<N>()

    /** Waits for the response; cancelled when none came in time. */
    @Volatile
    private var listener: Job? = null

    /** Accepts a notification of type [N] as this command's response; any by default. */
    open fun filterResponse(notification: N): Boolean = true

    final override suspend fun awaitResult(): Result<N, Throwable> = try {
        Ok(withTimeout(responseTimeoutMillis) { response.await() })
    } catch (e: TimeoutCancellationException) {
        listener?.cancel()
        Err(e)
    } catch (e: CancellationException) {
        listener?.cancel()
        throw e
    } catch (e: Exception) {
        Err(e)
    }

    override suspend fun BleCommandContext.internalExecuteBleCommand() {
        if (ignoreResponse) {
            executeBleCommand()
            return
        }
        val since = System.currentTimeMillis()
        // Listening starts before the command is posted, so a fast response is not missed.
        val listener = coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            val notification = observeDeviceNotifications(since)
                .filter { responseClass.isInstance(it) }
                .first { filterResponse(responseClass.cast(it)!!) }
            response.complete(responseClass.cast(notification)!!)
        }
        this@SingleResponseCommand.listener = listener
        try {
            executeBleCommand()
        } catch (e: Exception) {
            listener.cancel()
            response.completeExceptionally(e)
            throw e
        }
    }

    private companion object {
        const val DEFAULT_RESPONSE_TIMEOUT_MILLIS = 5000L
    }
}
