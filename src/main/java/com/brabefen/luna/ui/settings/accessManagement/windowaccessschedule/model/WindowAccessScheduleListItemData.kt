package com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model

import com.brabefen.luna.ui.settings.common.ViewAttributes

/** What a row of the window access schedule list shows: its schedule, whether it is the chosen one and may be chosen. */
data class WindowAccessScheduleListItemData(
    val accessSchedule: WindowAccessSchedule,
    val attributes: ViewAttributes
)
