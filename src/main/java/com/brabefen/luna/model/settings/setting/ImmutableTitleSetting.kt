/*
 * Settings row whose title is its own value string rather than a resource lookup. The setter keeps
 * value a String, so the cast in title holds after any assignment.
 */
package com.brabefen.luna.model.settings.setting

import android.content.Context
import com.brabefen.luna.R

class ImmutableTitleSetting constructor(key: String,
                                        clickable: Boolean,
                                        enabled: Boolean,
                                        title: String
): DeclaredLayoutResourceSetting(key, R.layout.list_item_setting_immutable_title, clickable, enabled, title) {
    override var value: Any
        get() { return super.value }
        set(v) {
            when (v) {
                is String -> super.value = v
                else -> throw IllegalArgumentException("Immutable title setting value must be a String")
            }
        }
    constructor(key: String, value: String): this(key, true, true, value)

    /**
     * Overrides the base title, ignores context and returns the stored value.
     */
    override fun title(context: Context): String {
        return value as String
    }
}
