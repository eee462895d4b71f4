package com.quabevan.base.device.communication.connection.ble

/** The two GATT characteristics an over-the-air firmware update writes to: its commands and the image data. */
enum class BleOtaChannel {
    COMMAND,
    DATA,
}
