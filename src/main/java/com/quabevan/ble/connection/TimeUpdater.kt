/*
 * Keeps a lock's clock and time zone in line with the phone over one shared connection. sync reads
 * the lock's RTC, writes the phone's current epoch seconds when the gap exceeds the allowed drift,
 * then asks the remote repository for offsets for the chosen zone and sends them to the lock. Each
 * step returns an AuResult that sync only logs. A lock without an id makes syncTimeZone throw, and
 * that exception escapes sync.
 */
package com.quabevan.ble.connection

import com.quabevan.BrabeFen
import com.quabevan.Log
import com.quabevan.ble.connection.supporting.Command
import com.quabevan.network.AuResult
import com.google.gson.JsonObject
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class TimeUpdater(val connection: Connection) {
    companion object {
        val TAG = TimeUpdater::class.java.simpleName
        /**
         * With zero tolerance, any one-second difference between lock and phone triggers a write.
         */
        const val DEFAULT_ACCEPTABLE_TIME_DRIFT_SECS = 0
    }

    /**
     * Sync lock's RTC and TimeZone with the on device values
     */
    suspend fun sync(
        timeZone: TimeZone = TimeZone.getDefault(),
        acceptableTimeDriftSeconds: Int = DEFAULT_ACCEPTABLE_TIME_DRIFT_SECS
    ) {
        // The RTC step runs first and its failure is only logged, so the time-zone step is still
        // attempted.
        when (val rtcResult = syncRTC(acceptableTimeDriftSeconds = acceptableTimeDriftSeconds)) {
            is AuResult.Failure -> Log.w(TAG, "Failed to sync RTC", rtcResult.error)
            is AuResult.Success -> if (rtcResult.value.updated) {
                Log.i(TAG, "RTC successfully updated: ${rtcResult.value.latestValueSeconds}")
            } else {
                Log.i(TAG, "RTC sync not needed: ${rtcResult.value.latestValueSeconds}")
            }
        }
        when (val timeZoneResult = syncTimeZone(timeZone)) {
            is AuResult.Failure -> Log.w(TAG, "Failed to sync time zone", timeZoneResult.error)
            is AuResult.Success -> Log.i(TAG, "Succeeded to sync time zone")
        }
    }

    /**
     * Get RTC from lock
     */
    suspend fun getRTC(): AuResult<Long> {
        val result = connection.send(Command.GetTelemetry("RTC"))
        return when (result) {
            is AuResult.Failure -> {
                Log.w(TAG, "Failed to capture RTC from the lock", result.error)
                result
            }
            is AuResult.Success -> {
                val response = result.value as JsonObject
                // Expects a response shaped like payload.value, read as a long and compared later
                // against epoch seconds.
                val rtcValue = response.getAsJsonObject("payload")["value"].asLong
                Log.i(TAG, "Successfully got RTC from lock: ${rtcValue}")
                AuResult.Success(rtcValue)
            }
        }
    }

    /**
     * Set RTC without accounting for connection speed.
     */
    suspend fun syncRTC(
        acceptableTimeDriftSeconds: Int = DEFAULT_ACCEPTABLE_TIME_DRIFT_SECS,
    ): AuResult<SyncStatus> {
        val getResult = getRTC()
        return when (getResult) {
            is AuResult.Failure -> {
                Log.e(TAG, "Failed to get RTC")
                getResult
            }
            is AuResult.Success -> {
                val rtcValue = getResult.value
                // Both sides are compared in whole epoch seconds, so millisecond precision is
                // dropped.
                val currentValue: Long = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                // abs on the tolerance makes a negative value act like its positive. Example: RTC
                // 1000, now 1004, tolerance 5 gives 4, which is not above 5, so there is no write
                // and the result is SyncStatus(false, 1000).
                if (abs(rtcValue - currentValue) > abs(acceptableTimeDriftSeconds)) {
                    print("Setting RTC")
                    // The time sent was captured before the round trip, so transfer delay is not
                    // compensated.
                    val setResult = connection.send(Command.SetRTC(currentValue))
                    return when (setResult) {
                        is AuResult.Failure -> {
                            return setResult
                        }
                        is AuResult.Success -> {
                            // On success the reported latest value is the phone time that was
                            // written, not the old RTC.
                            AuResult.Success(SyncStatus(true, currentValue))
                        }
                    }
                } else {
                    print("RTC Sync not needed")
                    AuResult.Success(SyncStatus(false, rtcValue))
                }
            }
        }
    }

    /**
     * Sync timezone with local value
     *
     * @param timeZone timeZone from `TimeZone` calendar
     */
    suspend fun syncTimeZone(
        timeZone: TimeZone = TimeZone.getDefault(),
    ): AuResult<TimeZoneOffsets> {
        // The server call needs the lock id; without it this throws instead of returning a
        // Failure.
        val id = connection.lock.id ?: run {
            Log.w(TAG, "Lock id is null")
            throw IllegalStateException("Lock id is null")
        }
        // The server turns the zone id into the offsets and transition times that the lock command
        // carries.
        val offsetsResult = BrabeFen.remoteRepo.updateTimeZone(
            id,
            timeZone.id
        )
        when (offsetsResult) {
            is AuResult.Failure -> {
                Log.w(TAG, "Adjusting timezone on server failed", offsetsResult.error)
                return offsetsResult
            }
            is AuResult.Success -> {
                val adjustmentResult =
                    connection.send(Command.AdjustTimeZone(offsetsResult.value))
                    return when (adjustmentResult) {
                        is AuResult.Failure -> {
                            Log.w(TAG, "Adjusting timezone on lock failed", adjustmentResult.error)
                            adjustmentResult
                        }
                        is AuResult.Success -> {
                            Log.i(TAG, "Successfully adjusted timezone on lock")
                            // Returns the server's offsets, which the lock now holds.
                            offsetsResult
                        }
                    }
            }
        }
    }
}
