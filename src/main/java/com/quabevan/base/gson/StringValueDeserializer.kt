/*
 * Maps string keys to values of type T through a table. For a key that isn't found, a fallback
 * function receives the unmatched string, so the default can depend on the input. decodeOrNull is
 * open, and every other path calls it, so a subclass that overrides it changes the lookup
 * everywhere.
 */
package com.quabevan.base.gson

import com.quabevan.Log
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

open class StringValueDeserializer<T>(
        private val map: Map<String, T>,
        private val default: (String?) -> T
) : JsonDeserializer<T> {

    /**
     * Wraps a fixed default in a function that ignores the string it is given.
     */
    constructor(map: Map<String, T>, default: T) : this(map, { default })

    fun decode(value: String): T {
        return decodeOrNull(value) ?: default(value)
    }

    fun decodeNullable(value: String?): T {
        // A null input skips the lookup and calls default(null).
        return value?.let { decodeOrNull(value) } ?: default(value)
    }

    open fun decodeOrNull(value: String): T? {
        return map[value]
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T {
        // asString also returns the text of numbers and booleans, so the JSON number 5 looks up
        // the key "5".
        val value = json.asString
        val result = decodeOrNull(value)
        if (result == null) {
            Log.e(TAG, "Can't deserialize $json to $typeOfT. Default value $default will be used instead.")
            return default(value)
        } else {
            return result
        }
    }

    companion object {
        private val TAG = StringValueDeserializer::class.java.simpleName
    }

}
