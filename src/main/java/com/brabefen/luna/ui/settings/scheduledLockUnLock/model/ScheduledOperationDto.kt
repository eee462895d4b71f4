package com.brabefen.luna.ui.settings.scheduledLockUnLock.model

import com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel.ScheduledActionDto

/** A schedule as it is sent to the cloud and the lock: its action, minute of the day and days. */
data class ScheduledOperationDto(
    val actionType: ScheduledActionDto,
    val timeMinutes: Int,
    val recurrence: List<String>,
)
