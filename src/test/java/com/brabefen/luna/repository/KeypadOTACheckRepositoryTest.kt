/*
 * Checks KeypadOTACheckRepository's two kinds of check on one Keypad object. The server check
 * reads the keypad's firmware version from the cloud and looks up the update offered for that
 * version. It records that update as pending on the keypad. The BLE check uses the version set on
 * the keypad itself: at 2.0 it reports no update and clears the pending version.
 */
package com.brabefen.luna.repository

import com.brabefen.luna.model.Keypad
import com.brabefen.luna.model.KeypadOTACheckType
import com.brabefen.luna.standin.CloudApiRule
import com.quabevan.BrabeFen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The keypad firmware check starts from the cloud's version or the keypad's own, and keeps what is offered as pending. */
@RunWith(RobolectricTestRunner::class)
class KeypadOTACheckRepositoryTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun serverCheckUsesTheCloudsVersionAndBleCheckClearsAnInstalledUpdate() {
        // The cloud holds keypad K1 at firmware 1.0.
        cloud.put("keypads/K1", """{"_id":"K1","currentFirmwareVersion":"1.0"}""")
        // For firmware 1.0, the cloud offers version 2.0.
        cloud.put("keypads/K1/firmware/1.0", """{"updateInfo":{"version":"2.0"}}""")
        // The keypad starts with only its ID, so the server check must take the version from the
        // cloud.
        val keypad = Keypad("K1")
        val repository = KeypadOTACheckRepository(BrabeFen.restClient())

        assertTrue(repository.checkUpdateRx(KeypadOTACheckType.OnlyServer(keypad)).blockingGet())
        assertEquals("2.0", keypad.pendingFirmwareVersion)

        // The keypad now reports the offered version as its own.
        keypad.currentFirmwareVersion = "2.0"
        assertFalse(repository.checkUpdateRx(KeypadOTACheckType.OnlyBle(keypad)).blockingGet())
        assertNull(keypad.pendingFirmwareVersion)
    }
}
