/*
 * Holds a scanned device's MAC address, device id and name as value data.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.MacAddress

data class ScannedDevice(val mac: MacAddress, val id: DeviceId, val name: String)
