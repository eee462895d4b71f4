package com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model

/** What a user may do with a lock. */
enum class LockAccessLevel {
    NONE,
    GUEST,
    OWNER
}
