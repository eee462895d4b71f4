package com.brabefen.luna.wifi.setup

import android.net.wifi.ScanResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * What the universal Wi-Fi setup pages ask of the device being set up: the networks the phone sees, the
 * connection of the device to the chosen one (true once it is on it), and the device's picture.
 */
interface WifiSetupViewModel {
    val availableNetworksState: StateFlow<List<ScanResult>>

    /** Emits the result of each connection attempt: true when the device is on the network. */
    val connectionResultFlow: Flow<Boolean>

    /** Whether a connection attempt is under way. */
    val showConnectingDialogState: StateFlow<Boolean>

    val productImageUrl: StateFlow<String?>

    fun scanAvailableNetworks()

    fun connectToNetwork(ssid: String, password: String)

    /** Clears the failed attempt, so that another network or password can be tried. */
    fun onTryAgain()
}
