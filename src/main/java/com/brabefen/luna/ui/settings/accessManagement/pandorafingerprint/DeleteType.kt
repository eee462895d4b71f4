package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint

/** Which half of a keypad fingerprint delete to run: marking it deleting (the intent), removing it (the commit), or both. */
enum class DeleteType {
    INTENT_AND_COMMIT,
    ONLY_INTENT,
    ONLY_COMMIT
}
