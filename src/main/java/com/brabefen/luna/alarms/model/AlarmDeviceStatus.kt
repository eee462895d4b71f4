package com.brabefen.luna.alarms.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every primary-constructor property is written to the parcel, so adding one changes what is
 * parcelled.
 */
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
     * There is no else branch, so adding a ConnectionQuality value fails compilation until it is
     * mapped to a string here.
     */
    val connectionQualityStringResourceId: Int
        get() = when (connectionQuality) {
            ConnectionQuality.GOOD -> R.string.connection_quality_good
            ConnectionQuality.POOR -> R.string.connection_quality_poor
            ConnectionQuality.UNKNOWN -> R.string.connection_quality_unknown
        }

    companion object {
        /**
         * Empty firmware version, every flag false, temperature 0 and UNKNOWN quality.
         */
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
