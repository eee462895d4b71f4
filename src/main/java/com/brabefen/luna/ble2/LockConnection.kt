/*
 * Wraps a Lock so its Bluetooth connection can be opened as a suspend call returning AuResult or
 * as a Flow, and then closed.
 */
package com.brabefen.luna.ble2

import com.brabefen.luna.model.Lock
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult

import io.reactivex.Flowable

import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.suspendCancellableCoroutine

import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class LockConnection (open val lock: Lock) {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(LockConnection::class.java.simpleName)
    }

    /**
     * Returns at once if the lock already has an authorized connection. Otherwise it clears any
     * stale error, opens the connection and waits for the first emission that has an authorized
     * connection. A reported Bluetooth error, the stream ending first, or 30 seconds passing each
     * resolve to AuResult.Failure instead of throwing. Cancelling the coroutine disposes the
     * subscription.
     */
    open suspend fun openBLConnection(): AuResult<Lock> = suspendCancellableCoroutine<AuResult<Lock>> { continuation ->
        if (lock.hasAuthorizedConnection()) {
            continuation.resume(AuResult.Success(lock))
        } else {
            lock.clearBluetoothConnectionError()
            val disposable = lock.openBLConnection(null).switchMap {
                if (lock.bluetoothConnectionError != null) Flowable.error(Throwable("Bluetooth Error")) else Flowable.just(lock)
            }.filter { it.hasAuthorizedConnection() }.firstOrError()
                .timeout(30, TimeUnit.SECONDS)
                .subscribe({
                    continuation.resume(AuResult.Success(it))
                }, {
                    logger.error("Error connecting to lock {}", BrabeFenUtils.idLogHash(lock.id))
                    continuation.resume(AuResult.Failure(it))
                })
            continuation.invokeOnCancellation { disposable.dispose() }
        }
    }

    /**
     * Unlike openBLConnection, this applies no error check, no authorization filter and no
     * timeout.
     */
    open fun openBLConnectionFlow(): Flow<Lock> = lock.openBLConnection(null).asFlow()

    open fun shutdown() {
        lock.closeBLConnection()
    }

    open fun shutdownNow() {
        lock.closeBLConnection(0)
    }
}
