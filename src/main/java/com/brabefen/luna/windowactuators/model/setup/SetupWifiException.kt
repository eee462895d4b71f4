/*
 * Three Wi-Fi setup failures as single objects, each carrying its own name as message: unsupported
 * 5GB Wi-Fi, a network name error and a pairing mode error.
 */
package com.brabefen.luna.windowactuators.model.setup

sealed class SetupWifiException(message: String? = null) : Exception(message) {
    object Connect5GBWifiNotSupportedError : SetupWifiException("Connect5GBWifiNotSupportedError")
    object ConnectNetworkNameError : SetupWifiException("ConnectNetworkNameError")
    object PairingModeError : SetupWifiException("PairingModeError")
}
