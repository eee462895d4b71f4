/*
 * Settings row using the factory-reset layout and always clickable; its value may be of any type
 * and is not checked.
 */
package com.brabefen.luna.model.settings.setting

import com.brabefen.luna.R

class FactoryResetSetting constructor(key: String,
                                      enabled: Boolean,
                                      value: Any
): DeclaredLayoutResourceSetting(key, R.layout.list_item_setting_factory_reset, true, enabled, value) {
    constructor(key: String, value: Any): this(key, true, value)
}
