package com.brabefen.luna.wifi.setup.status.signal

/** Which link a signal reading is for. */
enum class ConnectionType {
    WIFI,
    BLE
}
