package com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model

/** The rows of the lock access schedule list, one for each kind of schedule. */
enum class LockAccessScheduleItemIdentifier {
    ALWAYS,
    TEMPORARY,
    RECURRING
}
