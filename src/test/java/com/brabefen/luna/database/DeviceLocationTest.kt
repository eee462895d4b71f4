/*
 * Saves DeviceLocation rows through a small helper and reads them back with the class's own
 * queries. The tests check the auto-unlock filter with and without extra conditions, and check
 * that saving the same lock again replaces its row rather than adding a second one.
 */
package com.brabefen.luna.database

import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Auto-Unlock homes as the job, the wizard and the sync read them from their table. */
@RunWith(RobolectricTestRunner::class)
class DeviceLocationTest {

    @Test
    fun onlyHomesWithAutoUnlockOnAndMatchingTheConditionsAreListed() {
        Luna.getApp().initToLevel(1)
        location("lock-a", "house-1", true)
        location("lock-b", "house-1", false)
        location("lock-c", "house-2", true)

        // The extra conditions narrow the auto-unlock filter: lock-b is off and lock-c is in
        // house-2, so only lock-a is left.
        val otherHomesOfHouse1 = DeviceLocation.getAllAutoUnlockEnabled(
            DeviceLocation_Table.deviceID.notEq("lock-x"),
            DeviceLocation_Table.houseID.eq("house-1"),
        )
        assertEquals(listOf("lock-a"), otherHomesOfHouse1.map { it.deviceID })
        assertEquals(setOf("lock-a", "lock-c"), DeviceLocation.getAllAutoUnlockEnabled().map { it.lockId }.toSet())
    }

    @Test
    fun aSecondSaveOfTheSameLockReplacesItsHome() {
        Luna.getApp().initToLevel(1)
        location("lock-a", "house-1", false)
        DeviceLocation.ofDevice("lock-a")!!.apply {
            setLocation(52.1, 4.3)
            enableAutoUnlock(true)
            save()
        }

        val back = DeviceLocation.ofDevice("lock-a")!!
        assertEquals(52.1, back.latitude, 0.0)
        assertEquals(4.3, back.longitude, 0.0)
        assertTrue(back.hasAutoUnlockEnabled())
        // There is still one enabled row, so the second save of lock-a replaced the first; an
        // unknown device gives null.
        assertEquals(1, DeviceLocation.getAllAutoUnlockEnabled().size)
        assertNull(DeviceLocation.ofDevice("lock-z"))
    }

    /**
     * Builds a row from a Lock that has only an id, so deviceID and lockId both read back that id.
     */
    private fun location(lockId: String, houseId: String, autoUnlock: Boolean) =
        DeviceLocation(Lock(lockId)).apply {
            setHouseID(houseId)
            enableAutoUnlock(autoUnlock)
            save()
        }
}
