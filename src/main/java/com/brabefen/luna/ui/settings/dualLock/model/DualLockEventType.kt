package com.brabefen.luna.ui.settings.dualLock.model

/** Lock event a dual-lock rule passes from one lock to the other; value is the text sent to the server. */
enum class DualLockEventType(val value: String) {
    LOCK("lock"),
    UNLOCK("unlock"),
    SECURE("secure")
}
