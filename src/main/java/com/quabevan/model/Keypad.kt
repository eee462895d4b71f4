/*
 * Holds one keypad record as an immutable value with identity, lock and app links, optional
 * timestamps and cypher, firmware and battery readings.
 */
package com.quabevan.model

import com.quabevan.model.data.keypad.Cypher
import org.joda.time.DateTime

/**
 * Each use is flagged as deprecated in favour of KeypadEntity; the interpreted battery level may
 * be null, but the raw level is always set.
 */
@Deprecated("Use KeypadEntity")
data class Keypad(
    val id: String,
    val serialNumber: String,
    val lockId: String,
    val appBrand: String,
    val appId: String,
    val created: DateTime?,
    val updated: DateTime?,
    val cypher: Cypher?,
    val firmwareVersion: String,
    val interpretedBatteryLevel: String?,
    val rawBatteryLevel: Int
)
