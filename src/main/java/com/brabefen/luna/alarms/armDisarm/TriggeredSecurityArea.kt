package com.brabefen.luna.alarms.armDisarm

/**
 * An area of the alarm that is in alarm, as the triggered screen lists it.
 */
data class TriggeredSecurityArea(
    val areaId: String,
    val areaName: String
)
