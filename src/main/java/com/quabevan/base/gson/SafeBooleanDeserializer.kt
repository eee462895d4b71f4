/*
 * Reads JSON booleans leniently. The literals true and false pass through, and a number counts as
 * true only when it is positive. Any other primitive, and any exception, yields false after an
 * error log instead of an exception escaping this method.
 */
package com.quabevan.base.gson

import com.quabevan.Log
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class SafeBooleanDeserializer : JsonDeserializer<Boolean> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Boolean {
        try {
            // Arrays and objects throw here, and the catch turns that into false.
            val primitive = json.asJsonPrimitive
            when {
                primitive.isBoolean -> return primitive.asBoolean
                // asInt truncates, so 0.5 becomes 0 and gives false, 2 gives true and -1 gives
                // false.
                primitive.isNumber -> return primitive.asInt > 0
            }
            // Strings reach this point, so "true" written as a JSON string still becomes false.
            Log.e(tag, "Can't deserialize $json to $typeOfT. Default value `false` will be used instead.")
            return false
        } catch (e: Exception) {
            val error = "Error during deserialization of $json to $typeOfT. Default value `false` will be used instead."
            Log.e(tag, error, e)
            return false
        }
    }

    companion object {
        private val tag = SafeBooleanDeserializer::class.java.simpleName
    }
}
