package com.brabefen.luna.wifi.setup.push.intf

import com.brabefen.luna.utils.wifi.NetworkConnectionWrapper

/** Builds the API of a device reached over the network [NetworkConnectionWrapper] holds. */
interface WifiDeviceConnectionInterfaceFactory {
    fun buildConnectionInterface(networkWrapper: NetworkConnectionWrapper): CommunicationsAPI
}
