package com.brabefen.luna.alarms.deviceSettings.schedules

/** Which alarm schedule operation failed: the error screen shows its own message for each. */
enum class AlarmScheduleError {
    LOAD,
    SAVE,
    DELETE,
}
