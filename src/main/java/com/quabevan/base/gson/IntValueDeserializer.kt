/*
 * Maps integer codes to values of type T through a fixed table and returns defaultValue for codes
 * the table lacks. The decode helpers take raw ints, while deserialize applies the same table to
 * JSON numbers and logs a miss only when the code is non-negative.
 */
package com.quabevan.base.gson

import com.quabevan.base.logging.BrabeFenLogging
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

open class IntValueDeserializer<T>(
    private val map: Map<Int, T>,
    private val defaultValue: T
) : JsonDeserializer<T> {

    fun decode(value: Int): T {
        return map[value] ?: defaultValue
    }

    /**
     * A null input and an unknown code both give defaultValue, so the result alone can't show
     * which case occurred.
     */
    fun decodeNullable(value: Int?): T {
        return if (value != null) {
            map[value] ?: defaultValue
        } else {
            defaultValue
        }
    }

    /**
     * A miss returns null instead of the default, so callers can pick their own fallback.
     */
    fun decodeOrNull(value: Int): T? {
        return map[value]
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T {
        val value = json.asInt
        val certainValue = map[value]
        if (certainValue == null) {
            // Unknown negative values fall back to the default without logging
            if (value >= 0) {
                logger.e("Can't deserialize $json to $typeOfT. Default value $defaultValue will be used instead.")
            }
            return defaultValue
        }
        return certainValue
    }

    companion object {
        private val logger by lazy { createLogger() }
        private fun createLogger() = BrabeFenLogging.getLogger("IntValueDeserializer")
    }

}
