/*
 * Maps single byte codes to values of type T through a fixed table and substitutes defaultValue
 * for any code the table lacks. The decode helpers serve callers holding raw bytes, while
 * deserialize applies the same table to JSON numbers and logs each miss.
 */
package com.quabevan.base.gson

import com.quabevan.base.logging.BrabeFenLogging
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

open class ByteValueDeserializer<T>(
    private val map: Map<Byte, T>,
    private val defaultValue: T
) : JsonDeserializer<T> {

    /**
     * A code missing from the map yields defaultValue; with map {1 to A} and default D, decode(2)
     * gives D.
     */
    fun decode(value: Byte): T {
        return map[value] ?: defaultValue
    }

    fun decodeNullable(value: Byte?): T {
        return if (value != null) {
            map[value] ?: defaultValue
        } else {
            defaultValue
        }
    }

    /**
     * Unlike decode, a miss returns null, so callers can tell an unknown code apart from a known
     * one.
     */
    fun decodeOrNull(value: Byte): T? {
        return map[value]
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T {
        val value = json.asByte
        val certainValue = map[value]
        if (certainValue == null) {
            logger.e("Can't deserialize $json to $typeOfT. Default value $defaultValue will be used instead.")
            return defaultValue
        }
        return certainValue
    }

    companion object {
        /**
         * Lazy, so the logger is first fetched only when a miss is logged.
         */
        private val logger by lazy { createLogger() }
        private fun createLogger() = BrabeFenLogging.getLogger("ByteValueDeserializer")
    }

}
