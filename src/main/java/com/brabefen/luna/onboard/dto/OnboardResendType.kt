package com.brabefen.luna.onboard.dto

/** The channel a verification code is sent again through. */
enum class OnboardResendType {
    SMS,
    WHATS_APP,
    VOICE_CALL
}
