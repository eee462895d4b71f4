/*
 * Pins down two helpers of SerialNumberCollectorUtil. decodeBarcodeValue pulls the serial out of a
 * raw scanned string. getAugDeviceType maps a serial's prefix to an AAEDeviceType wrapped in
 * AuResult.Success, or returns a Failure.
 */
package com.brabefen.luna.ui.setup.reskin

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.utils.AuResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the add-device screen routes a scanned code by. */
@RunWith(RobolectricTestRunner::class)
class SerialNumberCollectorUtilTest {

    @Test
    fun aScannedCodeIsReducedToItsSerialNumber() {
        // A value with a leading AUG: tag and a trailing $extra yields only the part between them;
        // a bare serial comes back unchanged.
        assertEquals("L1ABCDEFGH", SerialNumberCollectorUtil.decodeBarcodeValue("AUG: L1ABCDEFGH\$extra"))
        assertEquals("C1ABCDEFGH", SerialNumberCollectorUtil.decodeBarcodeValue("C1ABCDEFGH"))
    }

    @Test
    fun theSerialPrefixPicksTheDeviceType() {
        // H2L gives the window actuator hub, L a lock and C a bridge; each result is a Success
        // whose value is the type.
        assertEquals(AAEDeviceType.WINDOW_ACTUATOR_HUB, (SerialNumberCollectorUtil.getAugDeviceType("H2L1234567") as AuResult.Success<*>).value)
        assertEquals(AAEDeviceType.LOCK, (SerialNumberCollectorUtil.getAugDeviceType("L123456789") as AuResult.Success<*>).value)
        assertEquals(AAEDeviceType.BRIDGE, (SerialNumberCollectorUtil.getAugDeviceType("C123456789") as AuResult.Success<*>).value)
        // A J prefix matches none of them and returns Failure rather than throwing.
        assertTrue(SerialNumberCollectorUtil.getAugDeviceType("J123456789") is AuResult.Failure)
    }
}
