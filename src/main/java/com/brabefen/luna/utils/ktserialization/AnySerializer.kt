/*
 * Maps JSON to plain Kotlin values and back: String, Boolean, Int, Double, Map<String, Any> and
 * List<Any>. Decoding reads one JsonElement and converts it recursively through toPlainValue.
 * Encoding turns the value into a JsonElement, recursing through Json.encodeToJsonElement with
 * this same serializer for nested entries. Both directions work only with JSON encoders and
 * decoders, and reject nulls.
 */
package com.brabefen.luna.utils.ktserialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.*

object AnySerializer : KSerializer<Any> {
    // The descriptor declares no elements, because the shape comes from the JsonElement read or
    // written.
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Any")

    override fun deserialize(decoder: Decoder): Any {
        val jsonDecoder = decoder as? JsonDecoder
                ?: throw SerializationException("This serializer can only be used with JSON")

        // A JsonNull has no string, boolean, int or double value, so it reaches the "Unknown
        // primitive type" exception.
        return when (val element = jsonDecoder.decodeJsonElement()) {
            is JsonPrimitive -> when {
                // The string check comes first, so a quoted "true" or "3" stays a String.
                element.isString -> element.content
                element.booleanOrNull != null -> element.boolean
                // Int is tried before Double: 3 gives Int 3, 3.5 gives Double 3.5, and 3000000000
                // overflows Int and becomes Double 3.0E9.
                element.intOrNull != null -> element.int
                element.doubleOrNull != null -> element.double
                else -> throw SerializationException("Unknown primitive type")
            }
            is JsonObject -> element.mapValues { toPlainValue(jsonDecoder.json, it.value) }
            is JsonArray -> element.map { toPlainValue(jsonDecoder.json, it) }
            else -> throw SerializationException("Unsupported JSON element")
        }
    }

    override fun serialize(encoder: Encoder, value: Any) {
        val jsonEncoder = encoder as? JsonEncoder
                ?: throw SerializationException("This serializer can only be used with JSON")

        // Nested values are encoded with the default Json instance rather than the calling
        // encoder's configuration. Map keys go through toString, so key 1 becomes "1".
        val json = when (value) {
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Map<*, *> -> JsonObject(
                    value.entries.associate { (key, entryValue) ->
                        key.toString() to Json.encodeToJsonElement(
                                AnySerializer,
                                requireNotNull(entryValue) { "Null values not supported" }
                        )
                    }
            )
            is List<*> -> JsonArray(
                    value.map {
                        // A null list element fails here with IllegalArgumentException from
                        // requireNotNull, not SerializationException.
                        Json.encodeToJsonElement(AnySerializer, requireNotNull(it) { "Null values not supported" })
                    }
            )
            else -> throw SerializationException("Unsupported type: ${value::class}")
        }

        jsonEncoder.encodeJsonElement(json)
    }

    // Applies the same primitive order as deserialize to nested elements, so a JSON object becomes
    // a Map<String, Any> all the way down.
    private fun toPlainValue(json: Json, element: JsonElement): Any = when (element) {
        is JsonPrimitive -> when {
            element.isString -> element.content
            element.booleanOrNull != null -> element.boolean
            element.intOrNull != null -> element.int
            element.doubleOrNull != null -> element.double
            else -> throw SerializationException("Unknown primitive type")
        }
        is JsonObject -> element.mapValues { toPlainValue(json, it.value) }
        is JsonArray -> element.map { toPlainValue(json, it) }
        else -> throw SerializationException("Unsupported JSON element")
    }
}
