package com.brabefen.luna.ble2

import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.rx2.await
import org.slf4j.LoggerFactory

/**
 * How long a lock holds its latch open, in seconds: the owner's lock policy in the cloud, else the
 * lock's own LATCH_PULL_TIME parameter over an open Bluetooth link, else the default of the latch
 * animation.
 */
class LockLatchTimeUseCase(private val scope: CoroutineScope) {

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Dependencies {
        fun brabeFenAPIClientWrapper(): BrabeFenAPIClientWrapper
    }

    suspend fun getLockLatchTime(lock: Lock): Int = scope.async(Dispatchers.IO) {
        val api = EntryPointAccessors.fromApplication(Luna.getApp(), Dependencies::class.java).brabeFenAPIClientWrapper()
        when (val policy = api.getLockPolicyResponseCoroutines(lock.id)) {
            is AuResult.Success -> policy.value.latchTime
            is AuResult.Failure -> null.also { logger.warn("No lock policy for the latch time", policy.error) }
        } ?: latchTimeFromLock(lock)
    }.await()

    private suspend fun latchTimeFromLock(lock: Lock): Int {
        if (!lock.hasOpenBLConnection()) return DEFAULT_LATCH_TIME_SECONDS
        return try {
            val json = lock.getParameterOverBLE("LATCH_PULL_TIME").await()
            if (json.has("value")) json.getInt("value") else DEFAULT_LATCH_TIME_SECONDS
        } catch (e: Exception) {
            logger.error("Reading the latch time from the lock failed", e)
            DEFAULT_LATCH_TIME_SECONDS
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(LockLatchTimeUseCase::class.java)

        /** The latch animation's own fallback when no latch time is known. */
        const val DEFAULT_LATCH_TIME_SECONDS = 5
    }
}
