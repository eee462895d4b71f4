package com.brabefen.luna.ui.settings.scheduledLockUnLock.model

/** The scheduled action a lock performs. */
enum class ActionType {
    UNLOCK_AT_A_TIME,
    LOCK_AT_A_TIME
}
