/*
 * Names the kinds of device and turns each into the string the server uses and back. Writing
 * always gives the lower-case name, while reading ignores case, so any mix of capitals is
 * accepted. Parcelize makes the enum Parcelable, so a value can travel in a Bundle.
 */
package com.brabefen.luna.commons.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Kinds of device a house holds; the server names each by its lower-case name. */
@Parcelize
enum class AAEDeviceType : Parcelable {
    LOCK,
    BRIDGE,
    KEYPAD,
    DOORBELL,
    CAMERA,
    CHIME,
    DOOR_POSITION_SENSOR,
    MATRIX_MODULE,
    ALARM_HUB,
    ALARM_KEYPAD,
    KEYFOB,
    BUTTON,
    INTERNAL_SIREN,
    EXTERNAL_SIREN,
    INDOOR_CONTACT,
    OUTDOOR_CONTACT,
    ALARM_PIR_INDOOR,
    ALARM_PIR_OUTDOOR,
    SMOKE_SENSOR,
    BREAK_IN_SENSOR,
    WINDOW_ACTUATOR,
    WINDOW_ACTUATOR_WA,
    WINDOW_ACTUATOR_HUB,
    WINDOW_ACTUATOR_REMOTE,
    WINDOW_ACTUATOR_SYSTEM,
    DEVICES;

    /** The name used in query parameters. */
    fun toQueryString(): String = toServerString(this)

    companion object {
        @JvmStatic
        fun toServerString(type: AAEDeviceType): String = type.name.lowercase()

        // Matches each entry's name without regard to case, so "door_position_sensor" and
        // "DOOR_POSITION_SENSOR" both give DOOR_POSITION_SENSOR. A string that matches no entry
        // throws IllegalArgumentException instead of returning null.
        @JvmStatic
        fun fromString(value: String): AAEDeviceType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown device type $value")
    }
}
