package com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model

/** Tags the start and end date views of a temporary schedule row. */
enum class WaAccessScheduleDate {
    START_DATE,
    END_DATE
}
