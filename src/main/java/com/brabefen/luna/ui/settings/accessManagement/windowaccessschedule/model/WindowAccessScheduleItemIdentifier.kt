package com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model

/** The rows of the window access schedule list, one for each kind of schedule. */
enum class WindowAccessScheduleItemIdentifier {
    ALWAYS,
    TEMPORARY,
    RECURRING
}
