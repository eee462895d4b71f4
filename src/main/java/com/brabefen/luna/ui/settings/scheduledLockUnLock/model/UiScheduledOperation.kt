package com.brabefen.luna.ui.settings.scheduledLockUnLock.model

/**
 * A schedule as the screens show and edit it: the time of day in seconds after midnight, the days
 * by their two-letter abbreviations (SU, MO, ...), and the cloud's id once it is saved.
 */
data class UiScheduledOperation(
    val timeSeconds: Int,
    val recurrence: List<String>,
    val scheduleId: String? = null,
)
