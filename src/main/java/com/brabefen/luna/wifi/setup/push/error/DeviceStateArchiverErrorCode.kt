package com.brabefen.luna.wifi.setup.push.error

/** Why the device state could not be saved. */
enum class DeviceStateArchiverErrorCode {
    ILLEGAL_DEVICE_STATE
}
