/*
 * Settings row using the text-field layout whose value setter rejects anything but a String with
 * IllegalArgumentException.
 */
package com.brabefen.luna.model.settings.setting

import com.brabefen.luna.R

class ImmutableStringSetting constructor(key: String,
                                         clickable: Boolean,
                                         enabled: Boolean,
                                         value: String
): DeclaredLayoutResourceSetting(key, R.layout.list_item_setting_textfield, clickable, enabled, value) {
    override var value: Any
        get() { return super.value }
        set(v) {
            // Any non-String value, such as an Int, throws.
            when (v) {
                is String -> super.value = v
                else -> throw IllegalArgumentException("Mutable String Setting value must be a String")
            }
        }
    /**
     * Shorthand making the row both clickable and enabled.
     */
    constructor(key: String, value: String): this(key, true, true, value)
}
