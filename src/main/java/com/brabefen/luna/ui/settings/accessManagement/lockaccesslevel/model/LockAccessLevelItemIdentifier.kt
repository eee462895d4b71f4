package com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model

/** The rows of the lock access level list. */
enum class LockAccessLevelItemIdentifier {
    ID_NONE,
    ID_GUEST,
    ID_OWNER,
    ID_PERMISSIONS
}
