/*
 * Maps each arm mode to its label's string resource, which callers can get as an extension or as a
 * plain function.
 */
package com.brabefen.luna.alarms.model

import androidx.annotation.StringRes
import com.brabefen.luna.R

/**
 * What a sensor does when its area is armed.
 */
enum class ArmMode {
    ALARM,
    ENTRY_DELAY,
    PERIMETER,
    OFF,
}

@StringRes
fun ArmMode.getArmModeAsStringResourceId(): Int = when (this) {
    ArmMode.ALARM -> R.string.actionSoundsAlarm
    ArmMode.ENTRY_DELAY -> R.string.entryDelay
    ArmMode.PERIMETER -> R.string.triggerAlarm
    ArmMode.OFF -> R.string.doNothing
}

/**
 * Without JvmName, this function would clash on the JVM with the extension, because both compile
 * to the same static signature taking an ArmMode.
 */
@JvmName("armModeStringResourceId")
@StringRes
fun getArmModeAsStringResourceId(armMode: ArmMode): Int = armMode.getArmModeAsStringResourceId()
