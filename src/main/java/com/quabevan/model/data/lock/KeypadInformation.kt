/*
 * Keypad record carrying battery level both as interpreted text and as a raw integer; every field
 * is nullable.
 */
package com.quabevan.model.data.lock

data class KeypadInformation(
    val id: String?,
    val serialNumber: String?,
    val lockId: String?,
    val firmwareVersion: String?,
    val interpretedBatteryLevel: String?,
    val rawBatteryLevel: Int?
)
