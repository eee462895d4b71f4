package com.brabefen.luna.onboard.dto

/** The onboarding flow a shared verification step belongs to. */
enum class OnboardFlowType {
    SIGNUP,
    FORGET_PASSWORD,
    THIRD_PARTY
}
