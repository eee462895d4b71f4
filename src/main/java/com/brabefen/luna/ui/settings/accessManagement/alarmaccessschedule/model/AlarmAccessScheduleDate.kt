package com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model

/** Tags the start and end date views of a temporary schedule row. */
enum class AlarmAccessScheduleDate {
    START_DATE,
    END_DATE
}
