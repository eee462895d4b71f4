package com.brabefen.luna.multiprotocolgateway.wifi.navroute

/** Screens of connecting a lock to a remote device. */
enum class LockConnectToRemoteDeviceRoute {
    REMOTE_LIST,
    CONNECTING_AND_SUCCESS
}
