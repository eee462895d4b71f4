package com.brabefen.luna.cameras.settings.schedules

/** What a camera schedule does while it runs. */
enum class CameraScheduleType {
    ENABLE_CAMERA,
    DISABLE_MOTION_ALERTS,
}
