package com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model

import com.brabefen.luna.ui.settings.common.ViewAttributes

/** What a row of the hub access level list shows. */
sealed class OmniAccessLevelListItemData {
    data class AccessLevelItemData(val level: OmniAccessLevel, val attributes: ViewAttributes) : OmniAccessLevelListItemData()
}
