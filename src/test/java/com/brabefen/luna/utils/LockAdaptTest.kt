/*
 * Builds a Lock from cloud-style JSON and converts it with adapt(), checking that offline keys,
 * the Galileo flag, the pubsub channel, the bridge and the module serial come through.
 */
package com.brabefen.luna.utils

import com.brabefen.luna.model.Lock
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's lock, as the cloud describes it, handed to the device library keeps what the library works with. */
@RunWith(RobolectricTestRunner::class)
class LockAdaptTest {

    @Test
    fun theDeviceLibrarysLockCarriesKeysBridgeAndModuleOfTheCloudsLock() {
        val json = JsonParser.parseString(
            """{"LockID":"L1","LockName":"Door","SerialNumber":"S1","isGalileo":true,"pubsubChannel":"ch-1",
               "OfflineKeys":{"created":[{"UserID":"u1","slot":3,"key":"k3"}],"loaded":[{"UserID":"u2","slot":4,"key":"k4"}]},
               "Bridge":{"_id":"b1","mfgBridgeID":"M1","operative":true,"firmwareVersion":"2.0","status":{"current":"online"}},
               "module":{"status":"pending","serialNumber":"MOD-9"}}"""
        ).asJsonObject

        val lock = Lock(json).adapt()

        // The created and loaded key lists stay apart; UserID becomes userId and the slot number
        // is kept.
        assertEquals(listOf("u1" to 3), lock.offlineKeys!!.created.map { it.userId to it.slot })
        assertEquals(listOf("u2" to 4), lock.offlineKeys!!.loaded.map { it.userId to it.slot })
        assertTrue(lock.isGalileo)
        assertEquals("ch-1", lock.pubsubChannel)
        // The bridge's mfgBridgeID is read as mfgBridgeId, and status.current as currentState.
        assertEquals("M1", lock.connectedBridge!!.mfgBridgeId)
        assertEquals("online", lock.connectedBridge!!.status!!.currentState)
        // module.serialNumber is lifted to the lock's own moduleSerialNumber; the module's pending
        // status is not checked.
        assertEquals("MOD-9", lock.moduleSerialNumber)
    }
}
