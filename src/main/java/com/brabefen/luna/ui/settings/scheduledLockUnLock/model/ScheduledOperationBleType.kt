package com.brabefen.luna.ui.settings.scheduledLockUnLock.model

/** What a schedule written to the lock over Bluetooth does: lock at its time, or nothing (the schedule is removed). */
enum class ScheduledOperationBleType {
    LOCK,
    NONE_DELETE
}
