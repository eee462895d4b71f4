/*
 * Builds ISSNewDeviceSetupActivity with a serial number wrapped in CapabilitiesInput, then reads
 * the shadow's queue of activities started for a result. H2L0000001 leads to
 * WindowActuatorSetupHubActivity with the serial in "wa_serial_number". L1ABC12345 leads to
 * SetupLockActivity with a CapabilitiesInput of deviceType "lock". Z000000001 starts nothing and
 * leaves the router open.
 */
package com.brabefen.luna.ui.setup.issNewDeviceSetup

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.ui.setup.setupLock.SetupLockActivity
import com.brabefen.luna.windowactuators.setup.WindowActuatorSetupHubActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The new-device router, as the add-device screen opens it with a serial number: it starts the setup of the device's kind. */
@RunWith(RobolectricTestRunner::class)
class ISSNewDeviceSetupActivityTest {

    @Before
    fun setUp() {
        // Every test builds the activity, so the app is initialised to level 1 before each one.
        Luna.getApp().initToLevel(1)
    }

    private fun open(serialNumber: String): Activity {
        val intent = ISSNewDeviceSetupActivity.createIntent(
            ApplicationProvider.getApplicationContext(), CapabilitiesInput(serialNumber = serialNumber)
        )
        return Robolectric.buildActivity(ISSNewDeviceSetupActivity::class.java, intent).setup().get()
    }

    @Test
    fun aWindowHubSerialStartsTheHubSetup() {
        // This takes the intent off the shadow's queue, and only starts made for a result are seen
        // there.
        val next = shadowOf(open("H2L0000001")).nextStartedActivityForResult
        assertEquals(WindowActuatorSetupHubActivity::class.java.name, next.intent.component?.className)
        assertEquals("H2L0000001", next.intent.getStringExtra("wa_serial_number"))
    }

    @Test
    fun aLockSerialStartsTheLockSetupAsALock() {
        val next = shadowOf(open("L1ABC12345")).nextStartedActivityForResult
        assertEquals(SetupLockActivity::class.java.name, next.intent.component?.className)
        // The test fails here if the lock setup intent has no CapabilitiesInput extra.
        val input = next.intent.getParcelableExtra<CapabilitiesInput>(SetupLockActivity.EXTRA_CAPABILITIES_INPUT)!!
        assertEquals("lock", input.deviceType)
        assertEquals("L1ABC12345", input.serialNumber)
    }

    @Test
    fun anUnsupportedSerialStartsNothingAndStays() {
        val activity = open("Z000000001")
        // peek leaves the queue as it is, and null means no activity was started for a result.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        assertFalse(activity.isFinishing)
    }
}
