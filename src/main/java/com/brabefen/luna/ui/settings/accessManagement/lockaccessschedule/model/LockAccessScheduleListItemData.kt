package com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model

import com.brabefen.luna.ui.settings.common.ViewAttributes

/** What a row of the lock access schedule list shows: its schedule, whether it is the chosen one and may be chosen. */
data class LockAccessScheduleListItemData(
    val accessSchedule: LockAccessSchedule,
    val attributes: ViewAttributes
)
