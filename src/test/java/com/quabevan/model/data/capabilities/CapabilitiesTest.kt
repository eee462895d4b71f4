/*
 * Reads lock capabilities from cloud JSON with Gson and checks how chip names become numbered
 * Chipset entries.
 */
package com.quabevan.model.data.capabilities

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chips firmware updates are matched by, numbered from the lock's capabilities as the cloud sends them. */
@RunWith(RobolectricTestRunner::class)
class CapabilitiesTest {

    @Test
    fun chipsAreNumberedFromOneSkippingEmptyOnesAndUnknownNamesAreUnknown() {
        val lock = Gson().fromJson(
            """{"type":5,"chipSets":{"primary":"","secondary":"nordic","tertiary":"YaleSt1"}}""",
            Capabilities.LockCapabilities::class.java
        )
        // The empty primary chip is skipped, so secondary becomes chip 1 and tertiary chip 2.
        assertEquals(mapOf(1 to Chipset.Nordic, 2 to Chipset.YaleSt1), lock.getChipsets())
        // The primary chip is the one numbered 1, Nordic, not the empty primary field.
        assertEquals(Chipset.Nordic, lock.getPrimaryChip())
        assertEquals(Chipset.UNKNOWN, Chipset.convertStringToChipset("z80"))
        // With no chipSets at all, there is no primary chip.
        assertNull(Gson().fromJson("{}", Capabilities.LockCapabilities::class.java).getPrimaryChip())
    }
}
