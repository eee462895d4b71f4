package com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model

/** Tags the start and end time views of a schedule row. */
enum class AlarmAccessScheduleTime {
    START_TIME,
    END_TIME
}
