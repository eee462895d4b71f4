/*
 * Enumerates HomeKit advertising modes by integer code. Gson reads JSON integers into entries
 * through the nested deserializer.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.gson.IntValueDeserializer
import com.google.gson.annotations.JsonAdapter

@JsonAdapter(HomeKitAdvertisingMode.Deserializer::class)
enum class HomeKitAdvertisingMode(internal val code: Int) {
    AUGUST_ONLY(0),
    AUGUST_AND_HOMEKIT(1),
    HOMEKIT_ONLY(2);

    /**
     * The lookup map is keyed by each entry's code, and null is passed as the fallback value.
     */
    internal object Deserializer : IntValueDeserializer<HomeKitAdvertisingMode?>(
        entries.associateBy { it.code },
        null
    )
}
