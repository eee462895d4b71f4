/*
 * Checks whether a bridge can reach its server in two stages. First it pushes the lock's info
 * through the lock repository, with retries. Then it polls the bridge repository until the bridge
 * reports online. Both stages share one stopwatch and one timeout, so time spent on the lock
 * update leaves less time for polling. A stage ends the wait with false only when every call in it
 * threw; a lock update that returns false still lets polling go on. Suspending calls run inside
 * runBlocking, so both public methods block the calling thread.
 */
package com.brabefen.luna.wifi.setup.status.monitor

import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.KTLOG
import com.brabefen.luna.utils.metrics.AndroidTicker
import com.google.common.base.Stopwatch
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * A max-attempts value below 1 means one call with no retry and no exception handling. A delay of
 * zero or less means retries happen with no pause between them.
 */
class BridgeConnectionMonitor(
    private val mLockRepository: LockRepository,
    private val mBridgeRepository: BridgeRepository,
    private val mLock: Lock,
    private val mBridge: Bridge,
    private val mLockUpdateMaxAttempts: Int = 5,
    private val mLockUpdateDelayMs: Long = TimeUnit.SECONDS.toMillis(2),
    private val mBridgeConnectionMaxAttempts: Int = 30,
    private val mBridgeConnectionDelayMs: Long = TimeUnit.SECONDS.toMillis(5),
    private val mPingFrequencyMs: Long = TimeUnit.SECONDS.toMillis(5),
    private val mNominalTimeoutMs: Long = TimeUnit.MINUTES.toMillis(2)
) : IConnectionMonitor {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(BridgeConnectionMonitor::class.java.simpleName)
    }

    @Throws(InterruptedException::class)
    override fun isConnectedToServer(): Boolean = runBlocking {
        // One lookup with no retry; a null bridge counts as offline.
        mBridgeRepository.getBridgeByBridgeID(mBridge.id).let(::isOnline)
    }

    override fun waitForServerConnection(timeoutOverrideMs: Long): Boolean {
        // Zero or a negative override falls back to the nominal timeout, so passing 0 gives 120000
        // ms with the defaults.
        val timeoutMs = when {
            timeoutOverrideMs <= 0 -> mNominalTimeoutMs
            else -> timeoutOverrideMs
        }
        val stopwatch = Stopwatch.createUnstarted(AndroidTicker)

        return runBlocking {
            stopwatch.start()

            when {
                // The single call's result is ignored, and any exception it throws propagates out
                // of runBlocking.
                mLockUpdateMaxAttempts < 1 -> mLockRepository.coUpdateLockInfo(mLock)
                else -> {
                    // Retry until the update succeeds, the attempts run out or the timeout has passed
                    var attempts = 0
                    var lockUpdateSuccess: Boolean? = null
                    var lastError: Throwable? = null
                    while (true) {
                        try {
                            val updated = mLockRepository.coUpdateLockInfo(mLock)
                            lockUpdateSuccess = updated
                            lastError = null
                            // The timeout is only checked after a call returns without throwing,
                            // so a run of exceptions is bounded by the attempt count alone. A slow
                            // call can also run past the timeout before this check.
                            if (updated || stopwatch.elapsed(TimeUnit.MILLISECONDS) >= timeoutMs) break
                            // No delay follows the final attempt: with the defaults of 5 attempts
                            // and 2 s, there are at most 4 pauses, 8 s in total.
                            if (++attempts < mLockUpdateMaxAttempts && mLockUpdateDelayMs > 0) {
                                delay(mLockUpdateDelayMs)
                            }
                        } catch (e: CancellationException) {
                            // Cancellation and interruption are rethrown so they end the wait
                            // instead of being counted as failed attempts.
                            throw e
                        } catch (e: InterruptedException) {
                            throw e
                        } catch (e: Exception) {
                            KTLOG.warn("Execution Failed", e)
                            lastError = e
                            if (++attempts < mLockUpdateMaxAttempts && mLockUpdateDelayMs > 0) {
                                delay(mLockUpdateDelayMs)
                            }
                        }
                        // Both branches increment attempts, so the loop makes at most
                        // mLockUpdateMaxAttempts calls.
                        if (attempts >= mLockUpdateMaxAttempts) break
                    }
                    // Every attempt failed with an exception
                    if (lockUpdateSuccess == null) {
                        logger.error(
                            "Update Unsuccessful = $lockUpdateSuccess @ elapsed time ${stopwatch.elapsed(TimeUnit.MILLISECONDS)}",
                            lastError
                        )
                        return@runBlocking false
                    }
                }
            }

            logger.info("Lock updated")

            when {
                // The result of this single check becomes the method's result.
                mBridgeConnectionMaxAttempts < 1 -> mBridgeRepository.isBridgeOnline(mBridge.id).readOnlineResult()
                else -> {
                    // Poll until the bridge is online, the attempts run out or the timeout has passed
                    var attempts = 0
                    var bridgeOnline: Boolean? = null
                    var lastError: Throwable? = null
                    while (true) {
                        try {
                            val online = mBridgeRepository.isBridgeOnline(mBridge.id).readOnlineResult()
                            bridgeOnline = online
                            lastError = null
                            logger.info("Bridge is ${if (online) "online" else "offline"}")
                            // The elapsed time includes the lock stage. If the lock update took
                            // 100 s of a 120 s timeout, polling stops at the first offline reply
                            // after 120 s.
                            if (online || stopwatch.elapsed(TimeUnit.MILLISECONDS) >= timeoutMs) break
                            // With the defaults, 29 pauses of 5 s add up to 145 s, so the 120 s
                            // timeout usually ends polling first, unless the calls keep throwing.
                            if (++attempts < mBridgeConnectionMaxAttempts && mBridgeConnectionDelayMs > 0) {
                                delay(mBridgeConnectionDelayMs)
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: InterruptedException) {
                            throw e
                        } catch (e: Exception) {
                            KTLOG.warn("Execution Failed", e)
                            lastError = e
                            if (++attempts < mBridgeConnectionMaxAttempts && mBridgeConnectionDelayMs > 0) {
                                delay(mBridgeConnectionDelayMs)
                            }
                        }
                        if (attempts >= mBridgeConnectionMaxAttempts) break
                    }
                    // Every attempt failed with an exception
                    if (bridgeOnline == null) {
                        logger.error(
                            "Failed to validate that the Bridge is online @ elapsed time ${stopwatch.elapsed(TimeUnit.MILLISECONDS)}",
                            lastError
                        )
                        return@runBlocking false
                    }
                    // When attempts or time run out, this is the last reply, which is false.
                    bridgeOnline
                }
            }.also {
                logger.debug("Monitor finished @ elapsed time ${stopwatch.elapsed(TimeUnit.MILLISECONDS)}")
            }
        }.also {
            // Also runs after the early return@runBlocking exits, but not when an exception
            // escapes.
            stopwatch.stop()
            logger.debug("Finished in ${stopwatch.elapsed(TimeUnit.MILLISECONDS)}ms")
        }
    }

    private fun isOnline(result: Bridge?) = result?.let {
        logger.debug("Bridge Firmware is ${it.firmwareVersion}")
        logger.info("Bridge is ${if (it.isOnline) "online" else "offline"}")
        it.isOnline
    } ?: false

    /**
     * A failed lookup is logged and reported as offline, so polling retries it like an ordinary
     * offline reply.
     */
    private fun AuResult<Boolean>.readOnlineResult() = when (this) {
        is AuResult.Success -> value
        is AuResult.Failure -> {
            logger.error("get bridge info error $error")
            false
        }
    }
}
