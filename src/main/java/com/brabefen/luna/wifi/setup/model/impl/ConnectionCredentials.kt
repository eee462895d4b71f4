package com.brabefen.luna.wifi.setup.model.impl

/** What is pushed to a device so that it can join a network. */
sealed class ConnectionCredentials {

    /** The home Wi-Fi network: its name, its access point (when one is chosen) and its password. */
    data class WifiCredentials(
        val ssid: String,
        val bssid: String?,
        val password: String,
    ) : ConnectionCredentials()
}
