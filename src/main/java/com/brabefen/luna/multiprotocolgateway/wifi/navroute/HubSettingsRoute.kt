package com.brabefen.luna.multiprotocolgateway.wifi.navroute

/** Screens of the hub settings navigation. */
enum class HubSettingsRoute {
    HUB_CONNECTED_DEVICE_LIST,
    HUB_UNCONNECTED_DEVICE_LIST,
    HUB_DISCONNECT_DEVICE
}
