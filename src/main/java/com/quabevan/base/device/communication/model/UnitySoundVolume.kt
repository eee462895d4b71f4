/*
 * Maps volume levels to wire bytes starting at 0x01, and the Gson deserializer uses a
 * code-to-entry map with High as its default.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.gson.ByteValueDeserializer
import com.google.gson.annotations.JsonAdapter

@JsonAdapter(UnitySoundVolume.Deserializer::class)
enum class UnitySoundVolume(internal val code: Byte)  {

	High(0x01),
	Low(0x02),
	Off(0x03),
	;

	object Deserializer : ByteValueDeserializer<UnitySoundVolume>(
		entries.associateBy { it.code },
		defaultValue = High,
	)
}
