package com.brabefen.luna.ui.common.universal.setup

/** Why a device failed to join Wi-Fi; [value] travels as a navigation argument. */
enum class WifiFailureType(val value: Int) {
    WIFI_OTHER_ERROR(1),
    WIFI_SSID_NOT_FOUND(2),
    WIFI_5GHZ_NOT_SUPPORTED(3),
    BATTERY_TOO_LOW(4),
    DEVICE_FAILED_TO_CONNECT(5);

    companion object {
        /** An unknown value counts as another error. */
        fun from(value: Int): WifiFailureType = entries.firstOrNull { it.value == value } ?: WIFI_OTHER_ERROR
    }
}
