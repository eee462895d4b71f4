/*
 * Stores a Boolean but exchanges it with the lock as an int: true is sent as 1 and false as 0.
 * Both incoming setters treat any number above zero as true. The value setter accepts JSON
 * booleans, JSON numbers, Boolean and Int, and any other input, including null, leaves realValue
 * unchanged.
 */
package com.quabevan.ble.configurators

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

/**
 * Parameter for handling getting/setting boolean values with the lock though it could also be an int value in our BLE packets
 */
abstract class OptionalBooleanParameter(name: String, value: Boolean? = null) : Parameter<Boolean>(name, value) {
    override var marshalledValue: Int?
        get() {
            val rv = realValue
            // An unset realValue stays null instead of defaulting to 0.
            return if (rv != null) {if(rv) 1 else 0} else null
        }
        set(value) {
            if (value != null) {
                // For example, 2 becomes true, while 0 and -1 become false; a null value is
                // ignored.
                realValue = value > 0
            }
        }
    override var value: Any?
        get() = realValue
        set(value) {
            if (value is JsonElement) {
                if (value.isJsonPrimitive) {
                    val primitive: JsonPrimitive = value.asJsonPrimitive
                    if (primitive.isBoolean) {
                        realValue = primitive.asBoolean
                    } else if (primitive.isNumber) {
                        // Fractional numbers are cut to an int first, so 0.5 becomes 0 and gives
                        // false.
                        realValue = (primitive.asInt > 0)
                    }
                }
            } else if (value is Boolean) {
                realValue = value
            } else if (value is Int) {
                realValue = value > 0
            }
        }
}
