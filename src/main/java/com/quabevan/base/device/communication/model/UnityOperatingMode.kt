/*
 * Maps each operating mode to its wire byte and registers a Gson deserializer built from a
 * code-to-entry map, with Normal as the default.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.gson.ByteValueDeserializer
import com.google.gson.annotations.JsonAdapter

@JsonAdapter(UnityOperatingMode.Deserializer::class)
enum class UnityOperatingMode(internal val code: Byte)  {

	Normal  (0x00),
	Vacation(0x01),
	Privacy (0x02),
	;

	object Deserializer : ByteValueDeserializer<UnityOperatingMode>(
		entries.associateBy { it.code },
		defaultValue = Normal,
	)
}
