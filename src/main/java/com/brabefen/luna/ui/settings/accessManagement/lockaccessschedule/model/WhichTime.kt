package com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model

/** Tags the start and end time views of a schedule row. */
enum class WhichTime {
    START_TIME,
    END_TIME
}
