/*
 * Pairs a device's udid with an optional parent DeviceId, which may be null.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.device.model.DeviceId

data class UncommissionedDeviceInfo(
	val udid: String,
	val parentId: DeviceId?,
)
