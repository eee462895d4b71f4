package com.brabefen.luna.onboard.registration.vm

/** What the create-account screen is busy with; null in the state means idle. */
enum class ProcessingState {
    LOADING,
    SIGNING_IN
}
