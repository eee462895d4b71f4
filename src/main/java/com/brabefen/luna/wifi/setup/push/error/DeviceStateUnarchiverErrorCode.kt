package com.brabefen.luna.wifi.setup.push.error

/** Why the device state could not be restored. */
enum class DeviceStateUnarchiverErrorCode {
    ILLEGAL_DEVICE_STATE,
    UNARCHIVE_FAILED
}
