package com.brabefen.luna.ui.setup.setupWifi

/** Messages shown while and after testing the signals. */
enum class TestSignalMessage {
    ANALYZING_WIFI,
    ANALYZING_BLE,
    RESULT_FAILED,
    RESULT_BLE_GOOD,
    RESULT_BLE_POOR,
    RESULT_WIFI_GOOD,
    RESULT_WIFI_POOR
}
