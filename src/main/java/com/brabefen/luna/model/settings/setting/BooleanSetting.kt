/*
 * Models an on/off settings row shown with the switch layout and always clickable. Its value
 * setter turns Boolean, 0/1 integers, 0.0/1.0 doubles and a fixed set of strings into a Boolean
 * and throws IllegalArgumentException for anything else. That lets boolValue cast the stored value
 * and map it to a localized on or off label.
 */
package com.brabefen.luna.model.settings.setting

import android.content.Context
import com.brabefen.luna.R

class BooleanSetting constructor(key: String,
                                 enabled: Boolean,
                                 value: Boolean
): DeclaredLayoutResourceSetting(key, R.layout.list_item_setting_switch, true, enabled, value) {
    /**
     * Every accepted input is stored as a Boolean; for example Int 1, Double 1.0 and String "1.0"
     * all store true.
     */
    override var value: Any
        get() { return super.value }
        set(v) {

            when (v) {
                is Boolean -> {
                    super.value = v
                }
                is Int -> {
                    when (v) {
                        0 -> {
                            super.value = false
                        }
                        1 -> {
                            super.value = true
                        }
                        else -> throw IllegalArgumentException("Value for BooleanSetting from Int must be 1 or 0")
                    }
                }
                is Double -> {
                    when (v) {
                        1.0 -> {
                            super.value = true
                        }
                        0.0 -> {
                            super.value = false
                        }
                        else -> throw IllegalArgumentException("Value for BooleanSetting from Double must be 1.0 or 0.0")
                    }
                }
                is String -> {
                    // String matching is exact and case-sensitive: "true" gives true, but "True"
                    // or " 1" throws IllegalArgumentException.
                    when (v) {
                        "1" -> {
                            super.value = true
                        }
                        "0" -> {
                            super.value = false
                        }
                        "1.0" -> {
                            super.value = true
                        }
                        "0.0" -> {
                            super.value = false
                        }
                        "true" -> {
                            super.value = true
                        }
                        "false" -> {
                            super.value = false
                        }
                        else -> throw IllegalArgumentException("Value for BooleanSetting from String must be a Boolean representation")
                    }
                }
                else -> throw IllegalArgumentException("Value for BooleanSetting must be Boolean or Boolean representation")
            }
        }

    /**
     * Shorthand that leaves the setting enabled.
     */
    constructor(key: String, value: Boolean): this(key, true, value)

    /**
     * Casts value to Boolean, so a non-Boolean stored value would throw ClassCastException;
     * otherwise returns the localized on or off string.
     */
    fun boolValue(context: Context): String {
        return if (value as Boolean) context.resources.getString(R.string.on) else context.resources.getString(
            R.string.off
        )
    }
}
