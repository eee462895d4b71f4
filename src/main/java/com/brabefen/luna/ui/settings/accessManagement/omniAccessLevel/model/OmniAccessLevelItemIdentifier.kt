package com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model

/** The rows of the hub access level list. */
enum class OmniAccessLevelItemIdentifier {
    ID_GUEST,
    ID_OWNER
}
