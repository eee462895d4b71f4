package com.brabefen.luna.database.devices

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The capabilities the cloud gives for one keypad, by its serial number. */
@Entity(tableName = "keypad_capabilities")
data class KeypadCapabilitiesEntity(
    @PrimaryKey
    val serialNumber: String,
    val settingsVersion: String?,
    val supportsFingerprintCredential: Boolean,
)
