package com.brabefen.luna.wifi.setup.push.error

/** Why connecting to the device failed. */
enum class DeviceConnectionErrorCode {
    CONNECTION_FAILED,
    ILLEGAL_ARGUMENT,
    ILLEGAL_DEVICE_STATE
}
