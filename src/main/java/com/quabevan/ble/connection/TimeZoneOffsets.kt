/*
 * Offsets and two transition times that set a lock's time zone.
 */
package com.quabevan.ble.connection

data class TimeZoneOffsets (
    val timeZoneOffsetInitial: Byte,
    val timeZoneOffsetTransition1: Byte,
    val timeZoneOffsetTransition2: Byte,
    val transitionTime1: Long,
    val transitionTime2: Long
    )
