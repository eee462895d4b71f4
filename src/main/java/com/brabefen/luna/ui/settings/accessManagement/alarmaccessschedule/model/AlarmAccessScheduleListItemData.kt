package com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model

import com.brabefen.luna.ui.settings.common.ViewAttributes

/** What a row of the alarm access schedule list shows: its schedule, whether it is the chosen one and may be chosen. */
data class AlarmAccessScheduleListItemData(
    val accessSchedule: AlarmAccessSchedule,
    val attributes: ViewAttributes
)
