package com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model

/** The rows of the alarm access schedule list, one for each kind of schedule. */
enum class AlarmAccessScheduleItemIdentifier {
    ALWAYS,
    TEMPORARY,
    RECURRING
}
