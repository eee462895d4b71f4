package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model

/** Where a remote factory reset request stands. */
enum class FactoryResetStatus {
    RESET_PENDING,
    RESET_DENIED,
    RESET_APPROVED
}
