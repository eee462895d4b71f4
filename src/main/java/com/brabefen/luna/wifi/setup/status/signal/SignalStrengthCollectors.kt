/*
 * Samples a lock's signal strength by sending STATUS remote commands through the API client and
 * pooling the RSSI values from each reply. The pools are averaged into signal status objects keyed
 * by connection type. The sealed base holds the shared empty-pool check and the result builder.
 * Each subclass runs its own retry loop: it samples, waits with delay between attempts, and stops
 * once enough samples are pooled or attempts run out. Titan pools only Wi-Fi readings, while Venus
 * pools Wi-Fi and BLE together, and both block the caller through runBlocking.
 */
package com.brabefen.luna.wifi.setup.status.signal

import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.KTLOG
import com.brabefen.luna.utils.ThrownOperationResult
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * An empty list averages to NaN, which is turned into 0 so that roundToInt does not throw. For
 * example, [-60, -63, -64] averages -62.33 and gives -62.
 */
fun ArrayList<Int>.roundAverageToInt(): Int {
    return this.average().run {
        val safeAverage = if (isNaN()) 0.0 else this
        safeAverage.roundToInt()
    }
}

sealed class SignalStrengthCollectors : ISignalStrengthCollector {

    /**
     * Returns a failure result when no sample was collected and null otherwise, so callers return
     * early only on a non-null value. A non-empty pool smaller than minimumPoolSize is only logged
     * as a warning. The pool-size debug line goes to the base companion logger and the rest to the
     * supplied one.
     */
    fun checkResults(
        logger: Logger,
        minimumPoolSize: Int,
        statuses: List<Int>,
    ): ThrownOperationResult<Map<ConnectionType, IConnectionSignalStrength>>? {
        SignalStrengthCollectors.logger.debug("pool-size: ${statuses.size}")
        if (statuses.isEmpty()) {
            logger.error("Failed to retrieve a single signal strength result")
            return ThrownOperationResult(cause = IllegalStateException("Failed to retrieve a single signal strength result"))
        } else if (statuses.size < minimumPoolSize) {
            logger.warn(
                "Failed to retrieve enough signal strength results. But did receive this many: ${statuses.size}"
            )
        }

        return null
    }

    /**
     * Builds the successful result from the given pairs. toMap keeps the last value when a
     * connection type appears twice.
     */
    fun toResult(
        logger: Logger,
        vararg signalStrengths: Pair<ConnectionType, IConnectionSignalStrength>
    ): ThrownOperationResult<Map<ConnectionType, IConnectionSignalStrength>> {

        val strengths = signalStrengths.toMap()

        strengths.forEach {
            when (it.key) {
                ConnectionType.BLE -> logger.info("ble-rssi=${it}")
                ConnectionType.WIFI -> logger.info("wifi-rssi=${it}")
            }
        }

        return ThrownOperationResult(strengths)
    }

    /**
     * Defaults are two attempts, a pool of one and five seconds between attempts. A first good
     * reading therefore returns at once, and a failed one is retried once after the delay.
     */
    class TitanSignalStrengthCollector(
        private val mApi: BrabeFenAPIClientWrapper,
        private val mLock: Lock,
        private val mAttempts: Int = 2,
        private val mRequestedPoolSize: Int = 1,
        private val mMinimumPoolSize: Int = 1,
        private val mIntervalDelayMs: Long = 5000
    ) : SignalStrengthCollectors() {

        /**
         * Shadows the base companion logger, so every bare logger reference inside this class uses
         * this one.
         */
        companion object {
            private val logger = LoggerFactory.getLogger(TitanSignalStrengthCollector::class.java.simpleName)
        }

        /**
         * An "error" member in the reply becomes a failure carrying its text. Otherwise the reply
         * is parsed into RemoteLockStatus, and the Wi-Fi and BLE RSSI are returned as a pair.
         */
        private fun collectRssiPair(): ThrownOperationResult<Pair<Int, Int>> = runBlocking {
            val json = mApi.sendRemoteCommandSync(
                mLock, Bridge.BridgeOperation.STATUS, false, false
            )

            return@runBlocking if (json.has("error")) {
                ThrownOperationResult<Pair<Int, Int>>(
                    RuntimeException(json["error"].asString).also {
                        logger.error("error: $it")
                    }
                )
            } else {
                val status = RemoteLockStatus(mLock.id, json)
                return@runBlocking ThrownOperationResult(status.wifiRSSI to status.bleRSSI)
            }
        }

        /**
         * Pools the Wi-Fi reading and drops the BLE one. A failed read is only logged here; the
         * exception below is what lets collect count the attempt as failed and keep it as
         * lastError.
         */
        private fun sampleOnce(pool: MutableList<Int>) {
            val wifiReadResult = collectRssiPair()
            if (null != wifiReadResult.errorCode) {
                wifiReadResult.error?.let {
                    logger.warn("Failed signal test", it)
                }
            }

            wifiReadResult.data?.let { (wifi, ble) ->
                logger.info("Signal(wifi=$wifi, ble=$ble)")
                pool.add(wifi)
            }

            // Throws only while nothing has been pooled yet. Once one reading exists, later failed
            // reads in the same collect pass without an exception.
            if (pool.isEmpty()) {
                throw IllegalStateException("Failed signal test")
            }

        }

        override fun collect(): ThrownOperationResult<Map<ConnectionType, IConnectionSignalStrength>> =
            runBlocking {
                var lastError: Exception? = null
                val wifiPool = ArrayList<Int>(mRequestedPoolSize)
                // With fewer than one attempt, a single sample is taken outside the retry
                // handling, so its exception propagates out of collect.
                if (mAttempts < 1) {
                    sampleOnce(wifiPool)
                } else {
                    var attempt = 0
                    while (true) {
                        try {
                            sampleOnce(wifiPool)
                            if (wifiPool.size >= mRequestedPoolSize) {
                                break
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: InterruptedException) {
                            throw e
                        } catch (e: Exception) {
                            KTLOG.warn("Execution Failed", e)
                            lastError = e
                        } finally {
                            // Counted in finally, so successful, failed and pool-not-yet-full
                            // attempts all use up the budget.
                            attempt += 1
                        }

                        if (attempt >= mAttempts) {
                            break
                        }

                        // The delay runs only between attempts. It never runs after the last
                        // attempt or after the pool fills, since both break first.
                        if (mIntervalDelayMs > 0) {
                            delay(mIntervalDelayMs)
                        }
                    }
                }

                // Only an empty pool reaches checkResults, which then always returns the failure.
                // Any non-empty pool, even one below mMinimumPoolSize, is averaged.
                if (wifiPool.isEmpty()) {
                    lastError?.let {
                        logger.warn("Error while attempting to collect titan signals", it)
                    }
                    checkResults(logger, mMinimumPoolSize, wifiPool)?.let {
                        return@runBlocking it
                    }
                }

                return@runBlocking toResult(
                    logger,
                    (ConnectionType.WIFI to WifiSignalStatus(wifiPool.roundAverageToInt()))
                )
            }
    }

    /**
     * Defaults are up to four attempts five seconds apart, stopping after three Wi-Fi readings.
     * For example, if attempt 2 fails and attempts 1, 3 and 4 succeed, the pool fills at attempt 4
     * after three delays, about fifteen seconds.
     */
    class VenusSignalStrengthCollector(
        private val mApi: BrabeFenAPIClientWrapper,
        private val mLock: Lock,
        private val mAttempts: Int = 4,
        private val mRequestedPoolSize: Int = 3,
        private val mMinimumPoolSize: Int = 2,
        private val mIntervalDelayMs: Long = 5000
    ) : SignalStrengthCollectors() {

        /**
         * Both pools grow together from the same reply, so they always hold the same number of
         * readings.
         */
        private suspend fun sampleOnce(
            wifiPool: MutableList<Int>,
            blePool: MutableList<Int>,
        ) {
            val json = mApi.sendRemoteCommandSync(
                mLock, Bridge.BridgeOperation.STATUS, false, true
            )
            // An error reply is logged and skipped here without building a failure result.
            if (null != json["error"]) {
                logger.warn("Failed signal test, $json")
            } else {
                val status = RemoteLockStatus(mLock.id, json)
                logger.info("Signal(wifi=${status.wifiRSSI}, ble=${status.bleRSSI})")
                wifiPool.add(status.wifiRSSI)
                blePool.add(status.bleRSSI)
            }

            // Throws only until the first good reply, so later failed replies pass without an
            // exception.
            if (wifiPool.isEmpty() && blePool.isEmpty()) {
                logger.error("BLE and WiFi signal check not successful")
                throw IllegalStateException("Failed signal test")
            }
        }

        override fun collect(): ThrownOperationResult<Map<ConnectionType, IConnectionSignalStrength>> =
            runBlocking {
                var lastError: Exception? = null
                val wifiPool = ArrayList<Int>(mRequestedPoolSize)
                val blePool = ArrayList<Int>(mRequestedPoolSize)
                if (mAttempts < 1) {
                    sampleOnce(wifiPool, blePool)
                } else {
                    var attempt = 0
                    while (true) {
                        try {
                            sampleOnce(wifiPool, blePool)
                            if (wifiPool.size >= mRequestedPoolSize) {
                                break
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: InterruptedException) {
                            throw e
                        } catch (e: Exception) {
                            KTLOG.warn("Execution Failed", e)
                            lastError = e
                        } finally {
                            attempt += 1
                        }

                        if (attempt >= mAttempts) {
                            break
                        }

                        if (mIntervalDelayMs > 0) {
                            delay(mIntervalDelayMs)
                        }
                    }
                }

                // Because both pools fill together, passing wifiPool to checkResults stands for
                // both.
                if (wifiPool.isEmpty() && blePool.isEmpty()) {
                    lastError?.let {
                        logger.warn("Error while attempting to collect Bridge signals", it)
                    }
                    checkResults(logger, mMinimumPoolSize, wifiPool)?.let {
                        return@runBlocking it
                    }
                }

                // BLE readings are averaged and then rated on the Wi-Fi scale through
                // BleSignalStatus.
                return@runBlocking toResult(
                    logger,
                    (ConnectionType.WIFI to WifiSignalStatus(wifiPool.roundAverageToInt())),
                    (ConnectionType.BLE to BleSignalStatus(blePool.roundAverageToInt())),
                )
            }
    }

    /**
     * Named after VenusSignalStrengthCollector but shared: Venus code and checkResults log through
     * it, while Titan uses its own logger.
     */
    companion object {
        private val logger = LoggerFactory.getLogger(VenusSignalStrengthCollector::class.java.simpleName)
    }

}
