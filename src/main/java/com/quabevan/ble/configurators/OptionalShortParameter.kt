/*
 * Stores a Short for the lock and exposes it as an Int for marshalling. The value setter converts
 * JSON elements or any Number to Short and keeps the previous value when conversion fails or the
 * input type is unsupported.
 */
package com.quabevan.ble.configurators

import com.google.gson.JsonElement

/**
 * Parameter for handling getting/setting short values with the lock
 */
abstract class OptionalShortParameter(name: String, value: Short? = null) : Parameter<Short>(name, value) {
    override var marshalledValue: Int?
        get() {
            return realValue?.toInt()
        }
        set(value) {
            // Keeps only the low 16 bits, so 70000 becomes 4464; assigning null clears the value.
            realValue = value?.toShort()
        }
    override var value: Any?
        get() = realValue
        set(value) {
            var realvalue: Short? = null
            if (value is JsonElement) {
                try {
                    // Non-numeric JSON makes Gson throw, and the existing value is then left as it
                    // was.
                    realvalue = value.asShort
                } catch (e: RuntimeException) {
                    realvalue = null
                }
            } else if(value is Number) {
                // Out-of-range numbers wrap around instead of failing, so the Int 40000 becomes
                // -25536.
                realvalue = value.toShort()
            }

            if (realvalue != null) {
                realValue = realvalue
            }
        }
}
