/*
 * Lists ways a lock's position can be detected, and maps JSON text to entries through Gson
 * annotations or through the text lookup in fromPosition.
 */
package com.quabevan.model.data.capabilities

import com.google.gson.annotations.SerializedName

enum class LockPositionDetection(private val position: String) {
    @SerializedName("accelerometer")
    ACCELEROMETER("accelerometer"),

    @SerializedName("automatic")
    AUTOMATIC("automatic"),

    @SerializedName("mechanicalEncoder")
    MECHANICAL_ENCODER("mechanicalEncoder"),

    @SerializedName("magneticEncoder")
    MAGENETIC_ENCODER("magneticEncoder"),

    UNKNOWN("unknown");

    companion object {
        fun fromPosition(position: String): LockPositionDetection {
            // The match is exact and case-sensitive, so "Automatic" finds no entry and returns
            // UNKNOWN.
            return entries.firstOrNull { it.position == position } ?: UNKNOWN
        }
    }
}
