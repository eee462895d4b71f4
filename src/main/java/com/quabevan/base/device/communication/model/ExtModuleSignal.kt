/*
 * Gson reads module signal-strength strings into these entries through the nested Deserializer
 * that the JsonAdapter annotation names.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.gson.StringValueDeserializer
import com.google.gson.annotations.JsonAdapter

@JsonAdapter(ExtModuleSignal.Deserializer::class)
enum class ExtModuleSignal(private val value: String) {
    UNKNOWN(""),
    GOOD("MODULE_SIGNAL_STRENGTH_GOOD"),
    ACCEPTABLE("MODULE_SIGNAL_STRENGTH_ACCEPTABLE"),
    BAD("MODULE_SIGNAL_STRENGTH_BAD"),
    UNACCEPTABLE("MODULE_SIGNAL_STRENGTH_UNACCEPTABLE");

    /**
     * The deserializer is built from a map keyed by each entry's value string, together with
     * UNKNOWN.
     */
    object Deserializer : StringValueDeserializer<ExtModuleSignal>(
        entries.associateBy(ExtModuleSignal::value),
        UNKNOWN
    )
}
