/*
 * Applies vendor credentials to the MQTT manager and returns true. It base64-decodes the first
 * entry's key and secret into UTF-8 strings, sets the region code, turns on auto connect and
 * requests MQTT params. An empty list changes nothing and returns false.
 */
package com.brabefen.luna.ui.videostreaming

import android.util.Base64
import com.brabefen.luna.model.xmWifiSetup.VendorinfosResponse
import com.brabefen.luna.utils.AuResult

class VendorKeyConfigurator(private val result: AuResult<List<VendorinfosResponse>>, private val repository: XmVideoStreamingRepository) {
	fun configure(): Boolean {
		// The result must be a Success; any other AuResult makes this cast throw
		// ClassCastException.
		val response = (result as AuResult.Success).value.firstOrNull()
		if (response != null) {
			XmVideoStreamingRepository.logger.debug("get key and secret, config them")
			val keyBytesBase64 = response.data.key
			val keyBytes = Base64.decode(keyBytesBase64, Base64.DEFAULT)
			val secretBytesBase64 = response.data.secret
			val secretBytes = Base64.decode(secretBytesBase64, Base64.DEFAULT)
			repository.mqttManager.configAppKey(keyBytes.toString(Charsets.UTF_8), secretBytes.toString(Charsets.UTF_8))
			repository.mqttManager.mqttConfigSetting.code = response.data.regionCodeOrDefault
			repository.mqttManager.setAutoConnect(true)
			repository.mqttManager.getMqttParams()
			return true
		}
		return false
	}
}
