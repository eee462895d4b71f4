/*
 * Holds a host lock's raw product and firmware numbers, either passed in directly or read from a
 * Gson JsonObject by key. It works out the product id, the product type and a dotted firmware
 * string each time they are read.
 */
package com.quabevan.base.device.communication.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class UnityHostLockInfo(
	@SerializedName(value = "modelID")
	val modelId: String,
	val productInfo: Long,
	val hostFirmwareVersion: Long,
) {
	val productId: Int get() {
		// Low 16 bits: a productInfo of 0x00030012 gives 18.
		return productInfo.toInt() and 0xFFFF
	}

	val productType: Int get() {
		// Bits 16 to 31: the same 0x00030012 gives 3.
		return (productInfo.toInt() shr 16) and 0xFFFF
	}

	val firmwareVersion: String get() {
		return formatFirmwareVersion(hostFirmwareVersion)
	}

	fun formatFirmwareVersion(yaleFirmware: Long): String {
		// Zero is reported as undefined instead of being formatted.
		if (yaleFirmware == 0L)
			return "undefined"
		val firmwareChars = yaleFirmware.toString().toCharArray()
		val result = StringBuilder()
		result.append(firmwareChars[0]).append('.')
		// Groups the digits after the first one by digit count: 10203 gives 1.02.03, 1234 gives
		// 1.2.34, 123 gives 1.2.3 and 12 gives 1.2.0.
		when (firmwareChars.size) {
			5   -> result.append(firmwareChars[1]).append(firmwareChars[2]).append('.').append(firmwareChars[3]).append(firmwareChars[4])
			4   -> result.append(firmwareChars[1]).append('.').append(firmwareChars[2]).append(firmwareChars[3])
			3   -> result.append(firmwareChars[1]).append('.').append(firmwareChars[2])
			2   -> result.append(firmwareChars[1]).append(".0")
		}
		return result.toString()
	}

	override fun toString(): String {
		return "UnityHostLockInfo(productId=$productId, productType=$productType, firmwareVersion=$firmwareVersion, modelId=$modelId)"
	}

	constructor(unityHostLockInfoJson: JsonObject) : this(
		unityHostLockInfoJson["modelID"].asString,
		unityHostLockInfoJson["productInfo"].asLong,
		unityHostLockInfoJson["hostFirmwareVersion"].asLong,
	)
}
