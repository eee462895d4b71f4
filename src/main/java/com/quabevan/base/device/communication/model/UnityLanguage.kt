/*
 * Maps each language to its wire byte, and the Gson deserializer gets a code-to-entry map with
 * None as its default.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.gson.ByteValueDeserializer
import com.google.gson.annotations.JsonAdapter

@JsonAdapter(UnityLanguage.Deserializer::class)
enum class UnityLanguage(internal val code: Byte)  {

	None(0x00),
	English(0x01),
	Spanish(0x02),
	French(0x03),
	;

	object Deserializer : ByteValueDeserializer<UnityLanguage>(
		entries.associateBy { it.code },
		defaultValue = None,
	)
}
