/*
 * Settings row using the button layout; its setter accepts only a String value and throws
 * IllegalArgumentException otherwise.
 */
package com.brabefen.luna.model.settings.setting

import com.brabefen.luna.R

class LambdaSetting: DeclaredLayoutResourceSetting {

    constructor(key: String,
                clickable: Boolean,
                enabled: Boolean,
                value: String
    ): super(key, R.layout.list_item_setting_button, clickable, enabled, value)
    override var value: Any
        get() { return super.value }
        set(v) {
            if (v !is String) throw IllegalArgumentException("Lambda setting value must be a function")
            else super.value = v
        }
    /**
     * Shorthand making the button both clickable and enabled.
     */
    constructor(key: String, value: String): this(key, true, true, value)
}
