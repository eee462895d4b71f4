/*
 * Saves a House twice through HouseData under the same ID and reads the table back, checking that
 * one row holds the second name and the fields set before both saves.
 */
package com.brabefen.luna.model.intermediary

import com.brabefen.luna.Luna
import com.brabefen.luna.model.House
import com.raizlabs.android.dbflow.sql.language.SQLite
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A synced house is read back from its table as the house screens load it. */
@RunWith(RobolectricTestRunner::class)
class HouseDataTest {

    @Test
    fun savedHouseIsReadBackByIdAndASecondSaveReplacesIt() {
        Luna.getApp().initToLevel(1)
        val house = House("house-1", "Home").apply { imageUrl = "https://img.example/h.png"; setFavoriteLockId("lock-1") }
        HouseData(house).save()
        house.name = "Cabin"
        HouseData(house).save()

        val rows = SQLite.select().from(HouseData::class.java).where(HouseData_Table.houseID.eq("house-1")).queryList()
        // Two saves with houseID "house-1" leave one row, so a save replaces by ID rather than
        // adding a row.
        assertEquals(1, rows.size)
        val back = House(rows[0])
        assertEquals("Cabin", back.name)
        assertEquals("https://img.example/h.png", back.imageUrl)
        assertEquals("lock-1", back.favoriteLockId)
    }
}
