/*
 * A non-clickable, disabled separator row holding an empty string value.
 */
package com.brabefen.luna.model.settings.setting

import com.brabefen.luna.R

class SectionSeparator: DeclaredLayoutResourceSetting {
    constructor(key: String): super(key, R.layout.list_item_setting_section_separator, false, false, "")
}
