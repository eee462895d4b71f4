/*
 * Checks how BridgeSetupType derives its bridge type, and that its update methods return values of
 * the same variant with the given fields filled.
 */
package com.brabefen.luna.ui.setup.bridgeV2.model

import com.brabefen.luna.constants.BridgeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BridgeSetupTypeTest {

    @Test
    fun newBridgeTypeComesFromTheSerialFirstAndFromTheDeviceIdWhenTheSerialIsBlank() {
        // The serial "CAW123" yields CANCRI. With the serial blank (" "), the type comes from
        // universalDeviceID instead, here VENUS. With no serial and an empty universalDeviceID,
        // there is no type.
        val bySerial = BridgeSetupType.SetupNewBridge("CAW123", null, null, null, null, "4p5cL7dy_CN_1")
        assertEquals(BridgeType.CANCRI, bySerial.getBridgeType())
        assertEquals(BridgeType.VENUS, bySerial.copy(serialNumber = " ").getBridgeType())
        assertNull(bySerial.copy(serialNumber = null, universalDeviceID = "").getBridgeType())
        // An existing bridge reports no type, even with its fields set.
        assertNull(BridgeSetupType.SetupExistBridge(null, "lock", "bridge").getBridgeType())
    }

    @Test
    fun updatesKeepTheVariantAndAnExistingBridgeDropsTheWifi() {
        val existing = BridgeSetupType.SetupExistBridge(null, null, "bridge")
        // On an existing bridge, updateSerialNumber keeps only the serial and drops the other two
        // arguments; updateLockId then fills in the lock.
        assertEquals(BridgeSetupType.SetupExistBridge("S1", "lock", "bridge"),
            existing.updateSerialNumber("S1", "home", "aa:bb").updateLockId("lock"))
        val fresh = BridgeSetupType.SetupNewBridge(null, null, null, null, null, null)
        // On a new bridge, those two arguments are kept as its fourth and fifth fields, and
        // updateBridgeId fills the third.
        assertEquals(BridgeSetupType.SetupNewBridge("S2", null, "b", "home", "aa:bb", null),
            fresh.updateSerialNumber("S2", "home", "aa:bb").updateBridgeId("b"))
    }
}
