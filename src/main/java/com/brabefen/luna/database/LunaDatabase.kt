package com.brabefen.luna.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.brabefen.luna.database.devices.KeypadCapabilitiesDao
import com.brabefen.luna.database.devices.KeypadCapabilitiesEntity
import com.brabefen.luna.database.devices.LockDao
import com.brabefen.luna.database.devices.LockEntity

/** The app's Room database: each entity the DAOs read and write is listed here. */
@Database(
    entities = [
        LockEntity::class,
        KeypadCapabilitiesEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class LunaDatabase : RoomDatabase() {

    abstract fun lockDao(): LockDao

    abstract fun keypadCapabilitiesDao(): KeypadCapabilitiesDao

    companion object {
        const val NAME = "luna.db"
    }
}
