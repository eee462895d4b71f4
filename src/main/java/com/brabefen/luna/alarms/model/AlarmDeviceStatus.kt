/*
 * Holds a snapshot of one alarm device's health flags and radio quality, and turns them into
 * Android resource ids for display. The connectionQuality value feeds both the quality string and
 * the signal-bar icon, so the two always agree, while lowBattery alone picks the battery row.
 * default gives an all-false status with UNKNOWN quality.
 */
package com.brabefen.luna.alarms.model

import android.os.Parcelable
import com.pelnetro.design.theme.Icons
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AlarmDeviceStatus(
    val firmwareVersion: String,
    val online: Boolean,
    val fault: Boolean,
    val lowBattery: Boolean,
    val tamperOpen: Boolean,
    val contactOpen: Boolean,
    val supervisionTimeout: Boolean,
    val temperature: Int,
    val connectionQuality: ConnectionQuality,
) : Parcelable {
    enum class ConnectionQuality {
        GOOD, POOR, UNKNOWN
    }

    /**
     * This resolves through the R visible in this package, while the battery strings below come
     * from com.brabefen.luna.R.
     */
    val connectionQualityStringResourceId: Int
        get() = when (connectionQuality) {
            ConnectionQuality.GOOD -> R.string.connection_quality_good
            ConnectionQuality.POOR -> R.string.connection_quality_poor
            ConnectionQuality.UNKNOWN -> R.string.connection_quality_unknown
        }

    /** The battery row of the device: its text and its icon. */
    val batteryLevelResources: Pair<Int, Int>
        get() = if (lowBattery) {
            com.brabefen.luna.R.string.generic_battery_low to Icons.BATTERY_LARGE_LOW.resId
        } else {
            com.brabefen.luna.R.string.generic_battery_full to Icons.BATTERY_LARGE_FULL.resId
        }

    /** The signal row of the device: its connection quality and as many bars. */
    val signalInfo: Pair<Int, Int>
        get() = connectionQualityStringResourceId to when (connectionQuality) {
            // For example, POOR yields the poor string paired with the resource id of
            // SIGNAL_BARS_1. This when has no else branch, so a new quality value must be handled
            // here and in the string lookup above.
            ConnectionQuality.GOOD -> Icons.SIGNAL_BARS_4
            ConnectionQuality.POOR -> Icons.SIGNAL_BARS_1
            ConnectionQuality.UNKNOWN -> Icons.SIGNAL_BARS_DISABLED
        }.resId

    companion object {
        val default: AlarmDeviceStatus = AlarmDeviceStatus(
            firmwareVersion = "",
            online = false,
            fault = false,
            lowBattery = false,
            tamperOpen = false,
            contactOpen = false,
            supervisionTimeout = false,
            temperature = 0,
            connectionQuality = ConnectionQuality.UNKNOWN
        )
    }
}
