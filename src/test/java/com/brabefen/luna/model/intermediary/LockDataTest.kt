/*
 * Saves three lock rows across two houses, reads a single column back and runs a delete limited to
 * one house.
 */
package com.brabefen.luna.model.intermediary

import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import com.raizlabs.android.dbflow.sql.language.SQLite
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stored locks as the house sync reads, updates and prunes them. */
@RunWith(RobolectricTestRunner::class)
class LockDataTest {

    private fun lock(id: String, houseID: String) = Lock(id).apply { name = "Front $id"; setHouseID(houseID) }

    @Test
    fun storedMacAddressIsReadBackAndRemovedLocksAreDeletedOnlyInTheirHouse() {
        Luna.getApp().initToLevel(1)
        LockData(lock("lock-1", "house-1")).apply { macAddress = "AA:BB" }.save()
        LockData(lock("lock-2", "house-1")).save()
        LockData(lock("lock-3", "house-2")).save()

        // Only the macAddress column is selected; querySingle gives null when no row matches,
        // hence the safe call below.
        val stored = SQLite.select(LockData_Table.macAddress).from(LockData::class.java)
            .where(LockData_Table.LockID.`is`("lock-1")).querySingle()
        assertEquals("AA:BB", stored?.macAddress)

        // lock-1 matches both conditions and is deleted; lock-3 is in the list but in house-2, and
        // lock-2 is in house-1 but not in the list, so both stay.
        SQLite.delete(LockData::class.java)
            .where(LockData_Table.LockID.`in`(listOf("lock-1", "lock-3"))).and(LockData_Table.HouseID.`is`("house-1"))
            .executeUpdateDelete()
        // Sorted so the check does not depend on row order.
        val left = SQLite.select().from(LockData::class.java).queryList().map { it.lockID }.sorted()
        assertEquals(listOf("lock-2", "lock-3"), left)
    }
}
