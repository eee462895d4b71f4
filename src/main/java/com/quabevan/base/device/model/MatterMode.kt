/*
 * Maps integer codes 0 to 2 to Matter modes for Gson through IntValueDeserializer, built from a
 * code lookup table with Disabled passed as its default.
 */
package com.quabevan.base.device.model

import com.quabevan.base.gson.IntValueDeserializer
import com.google.gson.annotations.JsonAdapter

@JsonAdapter(MatterMode.Deserializer::class)
enum class MatterMode(internal val code: Int) {
    Disabled(0),
    Wifi(1),
    Thread(2);

    object Deserializer: IntValueDeserializer<MatterMode>(MatterMode.entries.associateBy { v -> v.code }, Disabled)
}
