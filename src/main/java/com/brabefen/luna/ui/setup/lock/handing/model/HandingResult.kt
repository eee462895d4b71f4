package com.brabefen.luna.ui.setup.lock.handing.model

/** Outcome of the door handing step. */
enum class HandingResult {
    SUCCESSFUL,
    SKIP,
    RETRY
}
