package com.brabefen.luna.cameras.onboarding.analytics

/** How an onboarding step went, as an [OnboardingEvent] reports it. */
enum class OnboardingState {
    Processing,
    Success,
    Failure,
}
