package com.quabevan.base.device.communication.model

import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.MacAddress

/**
 * Represent details of the scanned advertisement packet.
 */
data class DeviceScanRecord(
    val id: DeviceId,
    val mac: MacAddress,
    val name: String,
    val rssi: Int,
    val isConnectable: Boolean,
    val timestampMillis: Long
)
