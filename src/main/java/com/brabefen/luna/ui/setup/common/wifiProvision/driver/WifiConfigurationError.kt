package com.brabefen.luna.ui.setup.common.wifiProvision.driver

/** Why sending the Wi-Fi configuration failed. */
enum class WifiConfigurationError {
    FAILED_WRONG_WIFI_PASSWORD,
    FAILED_UNKNOWN_ERROR,
    FAILED_BRIDGE_OVERRIDE_SETUP,
    FAILED_BRIDGE_ALREADY_SETUP,
    TEST_SIGNAL_NO_NETWORK
}
