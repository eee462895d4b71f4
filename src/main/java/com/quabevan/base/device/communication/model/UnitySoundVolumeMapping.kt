/*
 * Converts the protobuf volume to the local enum, with SILENT becoming Off.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.ble2.proto.UnitySettings.UnityVolume

fun UnityVolume.convert(): UnitySoundVolume {
	return when (this) {
		UnityVolume.HIGH -> UnitySoundVolume.High
		UnityVolume.LOW -> UnitySoundVolume.Low
		UnityVolume.SILENT -> UnitySoundVolume.Off
	}
}
