/*
 * A non-clickable, enabled header row whose value is an empty string.
 */
package com.brabefen.luna.model.settings.setting

import com.brabefen.luna.R

class HeaderSetting constructor(key: String): DeclaredLayoutResourceSetting(key, R.layout.list_item_setting_header, false, true, "")
