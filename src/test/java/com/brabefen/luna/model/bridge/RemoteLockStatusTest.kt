/*
 * Builds RemoteLockStatus from hand-written bridge answers and checks several behaviours: the
 * parsed fields, the defaults for a null answer and for a missing band, which status strings count
 * as complete, and how an error field is kept.
 */
package com.brabefen.luna.model.bridge

import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.LockStatus
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Wi-Fi signal screens read the bridge's answer; no answer means the bridge is offline. */
class RemoteLockStatusTest {

    @Test
    fun answerIsReadAndNoAnswerIsAnOfflineBridgeWithUnknownState() {
        val json = JsonParser.parseString(
            """{"status":"locked","doorState":"ajar","wifiRSSI":-70,"bleRSSI":-60,"networkSSID":"home"}"""
        ).asJsonObject
        val status = RemoteLockStatus("lock-1", json)
        assertFalse(status.isBridgeOffline)
        assertEquals(LockStatus.LOCKED, status.lockState)
        assertEquals(DoorState.AJAR, status.doorState)
        assertEquals(-70, status.wifiRSSI)
        // The JSON has no band field, so wifiBand falls back to the class's default constant.
        assertEquals(RemoteLockStatus.DEFAULT_WIFI_BANDWIDTH_VALUE, status.wifiBand)

        // A null answer marks the bridge offline and leaves both the lock state and the door state
        // UNKNOWN.
        val offline = RemoteLockStatus("lock-1", null)
        assertTrue(offline.isBridgeOffline)
        assertEquals(LockStatus.UNKNOWN, offline.lockState)
        assertEquals(DoorState.UNKNOWN, offline.doorState)
    }

    /** A remote unlock waits until the answer settles or carries an error (RemoteOpFacade). */
    @Test
    fun onlySettledStatesCompleteAndTheErrorTextIsKept() {
        fun status(text: String) = RemoteLockStatus("lock-1", JsonParser.parseString(text).asJsonObject)
        assertFalse(status("""{"status":"unlocking"}""").isComplete)
        assertTrue(status("""{"status":"unlocked"}""").isComplete)
        // An unrecognised status string is not complete, just like a transitional one such as
        // unlocking.
        assertFalse(status("""{"status":"mystery"}""").isComplete)
        val failed = status("""{"error":"bridge unreachable"}""")
        assertEquals("bridge unreachable", failed.error)
        // An answer carrying an error and no status is not complete, while the error text is
        // returned exactly as sent.
        assertFalse(failed.isComplete)
        assertEquals(null, status("""{"status":"locked"}""").error)
    }
}
