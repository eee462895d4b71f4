package com.brabefen.luna.wifi.setup.model

/** Kind of device being connected to Wi-Fi. */
enum class ConnectedDeviceType {
    VENUS,
    LOCK
}
