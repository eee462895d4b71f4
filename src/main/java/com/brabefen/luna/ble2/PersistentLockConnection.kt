package com.brabefen.luna.ble2

import com.brabefen.luna.model.Lock
import com.brabefen.luna.utils.AuResult
import io.reactivex.Single
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.rx2.await

/**
 * A [LockConnection] kept open across a series of Bluetooth commands (calibration, test
 * operations, factory reset): each command first makes sure the lock is connected and authorized,
 * reusing the open connection, then runs. The caller shuts it down when the series is over.
 */
class PersistentLockConnection(lock: Lock) : LockConnection(lock) {

    /** Runs [command] once the lock is connected; a failed connection or command is a Failure. */
    suspend fun <T> ensureBLEConnection(command: Single<T>): AuResult<T> =
        when (val connection = openBLConnection()) {
            is AuResult.Failure -> connection
            is AuResult.Success -> try {
                AuResult.Success(command.await())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AuResult.Failure(e)
            }
        }
}
