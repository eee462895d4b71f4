package com.brabefen.luna.ui.setup.setupWifi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * What the Wi-Fi setup pages (wifiSetupHost) ask of the device being set up: the networks it
 * sees, and the hand-over of the chosen network's credentials.
 */
interface WifiSetupSource {
    /** The names of the networks found by the last scan. */
    val wifiNetworks: StateFlow<List<String>>

    /** Emits once each time the device is on the network it was given. */
    val connectionResult: Flow<Unit>

    fun scanWifiNetworks()

    fun connectToWifi(ssid: String, password: String, isManuallyEnteredSsid: Boolean)
}
