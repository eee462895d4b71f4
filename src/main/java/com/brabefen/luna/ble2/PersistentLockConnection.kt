package com.brabefen.luna.ble2

import com.brabefen.luna.model.Lock
import com.brabefen.luna.utils.AuResult
import io.reactivex.Single
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A [LockConnection] kept open across a series of Bluetooth commands (calibration, test
 * operations, factory reset): each command first makes sure the lock is connected and authorized,
 * reusing the open connection, then runs. The caller shuts it down when the series is over.
 */
class PersistentLockConnection(lock: Lock) : LockConnection(lock) {

    private var nopPingJob: Job? = null

    /**
     * Keeps the link from timing out while the user works through a step by hand: while it is open, the lock is
     * asked for its bolt state every few seconds. Ends when the connection is shut down.
     */
    fun startNopPingJob() {
        if (nopPingJob?.isActive == true) return
        nopPingJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                delay(NOP_PING_INTERVAL_MS)
                if (lock.hasAuthorizedConnection()) {
                    try {
                        lock.sendGetLockStatusRx().await()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        LOG.warn("Ping to the lock failed: {}", e.message)
                    }
                }
            }
        }
    }

    override fun shutdown() {
        nopPingJob?.cancel()
        nopPingJob = null
        super.shutdown()
    }

    override fun shutdownNow() {
        nopPingJob?.cancel()
        nopPingJob = null
        super.shutdownNow()
    }

    private companion object {
        const val NOP_PING_INTERVAL_MS = 5_000L
        val LOG: Logger = LoggerFactory.getLogger(PersistentLockConnection::class.java)
    }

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
