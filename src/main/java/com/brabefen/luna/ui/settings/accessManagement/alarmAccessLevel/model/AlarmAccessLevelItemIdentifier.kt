package com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.model

/** The rows of the alarm access level list. */
enum class AlarmAccessLevelItemIdentifier {
    ID_GUEST,
    ID_OWNER
}
