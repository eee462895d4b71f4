package com.brabefen.luna.cameras.settings.schedules

/** Which camera schedule operation failed: the error screen shows its own message for each. */
enum class CameraScheduleError {
    LOAD,
    SAVE,
    DELETE,
}
