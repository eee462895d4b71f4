/*
 * Serializable enum of firmware chips, each with a display label; @Keep stops shrinking tools
 * stripping it.
 */
package com.brabefen.luna.model.lock.firmware

import androidx.annotation.Keep

import kotlinx.serialization.Serializable

@Serializable
@Keep
enum class Chip(val displayName: String) {
    LOCK_PRIMARY("BLE"), LOCK_SECONDARY("Hostlock"), DSP("DSP"), FDSP("FDSP"), MCU("MCU"), WIFI("Wi-Fi"), UNKNOWN("Unknown")
}
