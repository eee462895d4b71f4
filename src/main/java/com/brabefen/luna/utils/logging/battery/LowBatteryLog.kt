package com.brabefen.luna.utils.logging.battery

import com.brabefen.luna.analytics.MobileMetrics
import com.google.gson.JsonObject

/** The metrics of the low-battery prompt of a lock: shown, acknowledged, snoozed, with the battery level. */
object LowBatteryLog {

    @JvmStatic
    fun lowBatteryShown(batteryPercentage: Float): JsonObject = event("lowBatteryShown", batteryPercentage)

    @JvmStatic
    fun lowBatteryOk(batteryPercentage: Float): JsonObject = event("lowBatteryOk", batteryPercentage)

    @JvmStatic
    fun lowBatterySnooze(batteryPercentage: Float): JsonObject = event("lowBatterySnooze", batteryPercentage)

    private fun event(name: String, batteryPercentage: Float): JsonObject = MobileMetrics().json().apply {
        addProperty("event", name)
        addProperty("battery", batteryPercentage)
    }
}
