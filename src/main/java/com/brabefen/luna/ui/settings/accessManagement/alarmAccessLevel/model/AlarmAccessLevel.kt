package com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.model

/** A user's access to an alarm hub, by the role name the cloud uses (none for no access). */
enum class AlarmAccessLevel(val value: String) {
    NONE(""),
    GUEST("user"),
    OWNER("superuser"),
}
