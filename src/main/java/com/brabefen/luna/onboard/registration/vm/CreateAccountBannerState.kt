package com.brabefen.luna.onboard.registration.vm

/** The error banner of the create-account form; NONE shows none. */
enum class CreateAccountBannerState {
    NONE,
    INVALID_PHONE_NUMBER,
    INVALID_PASSWORD,
    INVALID_EMAIL,
    AUTH_FAILED
}
