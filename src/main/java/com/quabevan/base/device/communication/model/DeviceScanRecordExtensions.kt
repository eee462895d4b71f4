package com.quabevan.base.device.communication.model

import com.quabevan.base.device.model.PeripheralType

/**
 * Higher level device type
 */
val DeviceScanRecord.deviceType: PeripheralType
    get() = id.type
