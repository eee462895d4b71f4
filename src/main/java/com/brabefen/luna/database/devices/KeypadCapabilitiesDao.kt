package com.brabefen.luna.database.devices

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** The saved keypad capabilities, one row per keypad serial number. */
@Dao
interface KeypadCapabilitiesDao {

    @Query("SELECT * FROM keypad_capabilities WHERE serialNumber = :serialNumber")
    fun getCapabilities(serialNumber: String): KeypadCapabilitiesEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveCapabilities(capabilities: KeypadCapabilitiesEntity)
}
