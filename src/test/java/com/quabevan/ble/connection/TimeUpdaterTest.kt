/*
 * Tests TimeUpdater.syncRTC with a fake connection that answers GetTelemetry with a fixed clock
 * value, or fails, and records every command it is sent. Checking the recorded commands shows
 * whether SetRTC was sent for small drift, large drift and a failed read.
 */
package com.quabevan.ble.connection

import com.google.gson.JsonObject
import com.quabevan.ble.connection.supporting.Command
import com.quabevan.model.Lock
import com.quabevan.model.supporting.position.LockPosition
import com.quabevan.network.AuResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lock's clock is set from the phone's only when it has drifted more than the tolerance. */
@RunWith(RobolectricTestRunner::class)
class TimeUpdaterTest {

    /** A lock whose clock reads [rtc] (null: the read fails); keeps the commands it is sent. */
    private class ClockLock(private val rtc: Long?) : Connection {
        /**
         * Every command passes through send, including those from sendArray, so the record is
         * complete.
         */
        val sent = mutableListOf<Command>()
        override val lock = Lock()
        override fun isConnected() = true
        override suspend fun open(): AuResult<LockPosition> = AuResult.Success(LockPosition.Locked)
        override suspend fun close() = Unit
        override suspend fun sendArray(vararg commands: Command) = AuResult.Success(commands.associateWith { send(it) })
        override suspend fun send(command: Command): AuResult<*> {
            sent += command
            return when {
                // Only GetTelemetry carries the clock; every other command just succeeds.
                command !is Command.GetTelemetry -> AuResult.Success(Unit)
                rtc == null -> AuResult.Failure(IllegalStateException("no answer"))
                else -> AuResult.Success(JsonObject().apply { add("payload", JsonObject().apply { addProperty("value", rtc) }) })
            }
        }
    }

    /**
     * Whole seconds, to match the lock's clock value.
     */
    private fun now() = System.currentTimeMillis() / 1000

    @Test
    fun theClockIsSetOnlyWhenItDriftedBeyondTheTolerance() = runBlocking {
        val near = now() - 3
        val close = ClockLock(near)
        // A drift of 3 s is within 60 s, so the status reports not updated with the lock's own
        // reading.
        assertEquals(AuResult.Success(SyncStatus(false, near)), TimeUpdater(close).syncRTC(acceptableTimeDriftSeconds = 60))
        assertTrue(close.sent.none { it is Command.SetRTC })

        val late = ClockLock(now() - 3600)
        val synced = TimeUpdater(late).syncRTC(acceptableTimeDriftSeconds = 60) as AuResult.Success
        assertTrue(synced.value.updated)
        // After a drift of 3600 s, exactly one SetRTC is sent, and its time is the value the
        // status reports.
        assertEquals(synced.value.latestValueSeconds, (late.sent.single { it is Command.SetRTC } as Command.SetRTC).time)

        val silent = ClockLock(null)
        // The default tolerance is used here; a failed clock read fails the sync, and no SetRTC is
        // sent.
        assertTrue(TimeUpdater(silent).syncRTC() is AuResult.Failure)
        assertTrue(silent.sent.none { it is Command.SetRTC })
    }
}
