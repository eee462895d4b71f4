package com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model

/** Tags the start and end date views of a temporary schedule row. */
enum class WhichDate {
    START_DATE,
    END_DATE
}
