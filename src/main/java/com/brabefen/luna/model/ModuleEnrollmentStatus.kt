package com.brabefen.luna.model

/** Where a lock's mobile module stands in its enrollment, as the app records it with the cloud. */
enum class ModuleEnrollmentStatus {
    /** A change was sent to the lock and waits for the cloud to confirm it. */
    PENDING,
}
