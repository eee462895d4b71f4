/*
 * Two-state wire flag where Off is 0x00 and On is 0xFF, stored as the byte -1, and the Gson
 * deserializer defaults to Off.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.gson.ByteValueDeserializer
import com.google.gson.annotations.JsonAdapter

@JsonAdapter(UnitySwitcher.Deserializer::class)
enum class UnitySwitcher(internal val code: Byte)  {

	Off(0x00),
	On(0xFF.toByte()),
	;

	object Deserializer : ByteValueDeserializer<UnitySwitcher>(
		entries.associateBy { it.code },
		defaultValue = Off,
	)
}
