package com.quabevan.base.device.communication.connection.ble.firmwareUpdate

/** Returns the serial number or throws if it is null. */
fun BleFirmwareUpdateHost.requireSerialNumber(): String =
    serialNumber ?: error("serialNumber is null")
