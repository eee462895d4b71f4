/*
 * Settings row with the multi-choice layout that maps option indexes to string resource ids for
 * display.
 */
package com.brabefen.luna.model.settings.setting

import android.content.Context
import com.brabefen.luna.R

class MultiChoiceSetting constructor(key: String,
                                     clickable: Boolean,
                                     enabled: Boolean,
                                     value: Any
): DeclaredLayoutResourceSetting(key, R.layout.list_item_setting_multi_choice, clickable, enabled, value) {
    /**
     * Must be assigned before optionTitle runs, or access throws.
     */
    lateinit var options: HashMap<Int, Int>
    constructor(key: String, value: Any): this(key, true, true, value)

    fun optionTitle(context: Context, index: Int): String {
        val resId = options[index]
        resId?.let {
            return context.resources.getString(it)
        }
        // An index with no entry, such as 3 in a two-option map, yields an empty string.
        return ""
    }
}
