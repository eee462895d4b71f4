/*
 * Settings row using the bridge layout whose value setter accepts only a String and throws
 * IllegalArgumentException for any other type.
 */
package com.brabefen.luna.model.settings.setting

import com.brabefen.luna.R

class MutableStringSetting: DeclaredLayoutResourceSetting {

    constructor(key: String,
                clickable: Boolean,
                enabled: Boolean,
                value: String
    ): super(key, R.layout.list_item_setting_bridge, clickable, enabled, value)
    override var value: Any
        get() { return super.value }
        set(v) {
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
