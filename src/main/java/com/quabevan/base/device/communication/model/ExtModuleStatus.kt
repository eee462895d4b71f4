/*
 * Gson reads module join-status strings into these entries through the Deserializer that
 * JsonAdapter names.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.gson.StringValueDeserializer
import com.google.gson.annotations.JsonAdapter

@JsonAdapter(ExtModuleStatus.Deserializer::class)
enum class ExtModuleStatus(private val value: String){
    /**
     * UNKNOWN has its own string, so the lookup map also matches it directly.
     */
    UNKNOWN("MODULE_STATUS_UNKNOWN"),
    JOINED("MODULE_STATUS_JOINED"),
    UNJOINED("MODULE_STATUS_UNJOINED"),
    ;

    object Deserializer : StringValueDeserializer<ExtModuleStatus>(
        entries.associateBy(ExtModuleStatus::value),
        UNKNOWN
    )
}
