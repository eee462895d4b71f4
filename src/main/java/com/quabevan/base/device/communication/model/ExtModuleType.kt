/*
 * Gson reads external module type strings into these entries through the Deserializer that
 * JsonAdapter names.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.gson.StringValueDeserializer
import com.google.gson.annotations.JsonAdapter

@JsonAdapter(ExtModuleType.Deserializer::class)
enum class ExtModuleType(private val value: String) {
    UNKNOWN(""),
    /**
     * NONE is an entry of its own, matched by its own string, and separate from UNKNOWN.
     */
    NONE("MODULE_TYPE_NONE"),
    BLE("MODULE_TYPE_BLE"),
    WIFI("MODULE_TYPE_WIFI"),
    ZIGBEE("MODULE_TYPE_ZIGBEE"),
    ZWAVE("MODULE_TYPE_ZWAVE"),
    MATTER("MODULE_TYPE_MATTER");

    object Deserializer : StringValueDeserializer<ExtModuleType>(
        entries.associateBy(ExtModuleType::value),
        UNKNOWN
    )
}
