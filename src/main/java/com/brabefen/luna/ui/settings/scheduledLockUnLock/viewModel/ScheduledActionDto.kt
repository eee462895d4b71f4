package com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel

import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ActionType

/** The kind of scheduled action a screen works on: locking or unlocking at a set time. */
enum class ScheduledActionDto {
    ScheduledLock,
    ScheduledUnlock;

    /** The action as the cloud names it. */
    fun toScheduledLockAction(): ActionType = when (this) {
        ScheduledLock -> ActionType.LOCK_AT_A_TIME
        ScheduledUnlock -> ActionType.UNLOCK_AT_A_TIME
    }
}
