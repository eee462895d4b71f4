/*
 * Holds three shared Json instances: a lenient one for network payloads, one that can encode and
 * decode Any through AnySerializer, and a lenient pretty-printing one. Each instance gets only the
 * settings its own configure function applies.
 */
package com.brabefen.luna.utils.ktserialization

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.contextual

object JsonUtil {
    @JvmStatic
    val networkJson = Json { configureNetwork() }
    val analyticsJson = Json { configureSerializersModule() }
    val prettyJson = Json { configurePretty() }

    private fun JsonBuilder.configureSerializersModule() {
        // Registers AnySerializer contextually, so @Contextual Any properties use it; the other
        // two instances lack this registration.
        serializersModule = SerializersModule {
            contextual(AnySerializer)
        }
    }

    private fun JsonBuilder.configureNetwork() {
        allowTrailingComma = true
        ignoreUnknownKeys = true
        // A null or unknown enum value read into a non-null property that has a default falls back
        // to that default.
        coerceInputValues = true
        // Null properties are omitted when encoding, and missing nullable ones decode as null.
        explicitNulls = false
    }

    private fun JsonBuilder.configurePretty() {
        ignoreUnknownKeys = true
        prettyPrint = true
    }
}
