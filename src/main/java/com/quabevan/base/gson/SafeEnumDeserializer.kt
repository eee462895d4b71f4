/*
 * Decodes constants of one enum type with Gson's built-in enum adapter and replaces values it
 * can't decode with a fallback. All public paths go through deserializeWithDefault and differ only
 * in the fallback they pass: the default for decode, decodeNullable and deserialize, or null for
 * decodeOrNull. The adapter is built from the class of the default constant and from defaultGson.
 */
package com.quabevan.base.gson

import com.quabevan.Log
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.internal.bind.TypeAdapters
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Deserializes enum values, falling back to the given default when a value can't be decoded.
 */
open class SafeEnumDeserializer<T : Enum<T>>(
        private val default: T
) : JsonDeserializer<T> {

    private fun deserializeWithDefault(json: JsonElement, typeOfT: Type, defaultResult: T?): T? {
        return try {
            // fromJsonTree yields null for a name that matches no constant, and the return inside
            // run then leaves the whole method with defaultResult.
            adapter.fromJsonTree(json) ?: run {
                Log.e(tag, "Can't decode $json to $typeOfT. Default value $defaultResult will be used instead.")
                return defaultResult
            }
        } catch (e: Exception) {
            // Exceptions from reading the tree, such as one for an object or array, get the same
            // fallback as an unmatched name.
            Log.e(tag, "Can't deserialize $typeOfT to ${default::class.java}. Default value $defaultResult will be used instead.")
            defaultResult
        }
    }

    fun decode(value: String): T {
        // Passing default as the fallback means the call can't return null, so the elvis here only
        // narrows the nullable type.
        return deserializeWithDefault(JsonPrimitive(value), default::class.java, default) ?: default
    }

    fun decodeNullable(value: String?): T {
        // A null string skips decoding and goes straight to the default.
        return value?.let { decode(value) } ?: default
    }

    fun decodeOrNull(value: String): T? {
        return deserializeWithDefault(JsonPrimitive(value), default::class.java, null)
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T {
        return deserializeWithDefault(json, typeOfT, default) ?: default
    }

    /**
     * Set up when each instance is constructed, so every deserializer holds its own adapter.
     */
    private val adapter = TypeAdapters.ENUM_FACTORY.create(defaultGson, TypeToken.get(default::class.java))

    companion object {
        private val tag = SafeEnumDeserializer::class.java.simpleName
    }
}
