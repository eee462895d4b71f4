package com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model

/** Tags the start and end time views of a schedule row. */
enum class WaAccessScheduleTime {
    START_TIME,
    END_TIME
}
