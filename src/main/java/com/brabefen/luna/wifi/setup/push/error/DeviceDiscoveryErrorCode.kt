package com.brabefen.luna.wifi.setup.push.error

/** Why the device could not be found. */
enum class DeviceDiscoveryErrorCode {
    DEVICE_NOT_FOUND,
    ILLEGAL_ARGUMENT
}
