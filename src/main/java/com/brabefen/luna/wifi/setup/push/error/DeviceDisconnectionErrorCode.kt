package com.brabefen.luna.wifi.setup.push.error

/** Why disconnecting from the device failed. */
enum class DeviceDisconnectionErrorCode {
    ILLEGAL_ARGUMENT
}
