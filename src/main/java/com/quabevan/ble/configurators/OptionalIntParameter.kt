/*
 * Holds an Int that goes to the lock unchanged, so marshalledValue simply mirrors realValue. The
 * value setter converts a JSON element or any Number to Int, and it keeps the old value when
 * conversion fails or the input type is unsupported.
 */
package com.quabevan.ble.configurators

import com.google.gson.JsonElement

/**
 * Parameter for handling getting/setting integer values with the lock
 */
abstract class OptionalIntParameter(name: String, value: Int? = null) : Parameter<Int>(name, value){
    override var marshalledValue: Int?
        get() = realValue
        set(value) {
            // Unlike the value setter, assigning null here clears realValue.
            realValue = value
        }
    override var value: Any?
        get() = realValue
        set(value) {
            var realvalue: Int? = null
            if (value is JsonElement) {
                try {
                    realvalue = value.asInt
                } catch (e: RuntimeException) {
                    realvalue = null
                }
            } else if(value is Number) {
                // Fractions are truncated, so 3.9 becomes 3.
                realvalue = value.toInt()
            }

            if (realvalue != null) {
                realValue = realvalue
            }
        }
}
