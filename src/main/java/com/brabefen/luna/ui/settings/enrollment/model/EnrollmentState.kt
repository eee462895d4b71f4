package com.brabefen.luna.ui.settings.enrollment.model

/** Whether the lock's module is enrolled. */
enum class EnrollmentState {
    ENROLLED,
    UN_ENROLLED,
}
