/*
 * Groups a starting offset with two transition times and their paired offsets as plain values.
 */
package com.quabevan.base.device.model

data class TimeZoneOffsets(
    val initialOffset: Int,
    val transition1Time: Long,
    val transition1Offset: Int,
    val transition2Time: Long,
    val transition2Offset: Int
)
