package com.brabefen.luna.cameras.components

import java.time.ZonedDateTime

/**
 * What a camera card shows: its battery, layout, charging state, when it was last seen ([date]),
 * its connection [status] and whether the camera is switched off ([disabled]).
 */
data class CameraDisplayOptions(
    val batteryLevel: BatteryLevel,
    val displayMode: DisplayMode,
    val isCharging: Boolean,
    val isChargeFull: Boolean,
    val isBatteryEmpty: Boolean,
    val date: ZonedDateTime,
    val status: Status,
    val disabled: Boolean,
) {
    enum class DisplayMode { Grid, List }

    enum class Status { Online, Standby, LowBattery, Offline }

    enum class BatteryLevel {
        Full, Sufficient, Half, Low, NoBattery;

        companion object {
            /** The level of a charge in percent; none (or out of range) is NoBattery. */
            fun from(stateOfCharge: Int?): BatteryLevel = when (stateOfCharge ?: -1) {
                in 0..25 -> Low
                in 26..50 -> Half
                in 51..75 -> Sufficient
                in 76..100 -> Full
                else -> NoBattery
            }
        }
    }
}
