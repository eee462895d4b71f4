package com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model

/** What a user may do with a hub system. */
enum class OmniAccessLevel {
    NONE,
    GUEST,
    OWNER
}
