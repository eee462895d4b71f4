/*
 * Maps a battery status string, matched without regard to case, to one of five battery levels,
 * with NONE for anything it does not recognise. parsedState applies the same mapping to the
 * deserialized state field.
 */
package com.brabefen.luna.model

import com.google.gson.annotations.SerializedName

enum class BatteryState {
    LOW,
    LARGE_EXTREMELY_LOW,
    SMALL_EXTREMELY_LOW,
    BOTH_EXTREMELY_LOW,
    NONE;

    @SerializedName("state")
    var state: String? = null

    fun parsedState(): BatteryState {
        return getState(state)
    }

    companion object {
        @JvmStatic
        fun getState(state: String?): BatteryState {
            return when {
                state.equals("low", ignoreCase = true) || state.equals(
                    "battery_low",
                    ignoreCase = true
                ) -> LOW
                state.equals("small_battery_extremely_low", ignoreCase = true) -> SMALL_EXTREMELY_LOW
                state.equals("large_battery_extremely_low", ignoreCase = true) -> LARGE_EXTREMELY_LOW
                state.equals("both_battery_extremely_low", ignoreCase = true) -> BOTH_EXTREMELY_LOW
                else -> NONE
            }
        }
    }
}
