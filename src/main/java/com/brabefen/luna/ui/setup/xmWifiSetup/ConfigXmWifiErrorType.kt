package com.brabefen.luna.ui.setup.xmWifiSetup

/** Why configuring the XM lock's Wi-Fi failed: its network was not found, or the server side failed. */
enum class ConfigXmWifiErrorType {
    SSID_ERROR,
    SERVER_ERROR
}
