package com.brabefen.luna.cameras.onboarding.analytics

/** The step of camera onboarding an [OnboardingEvent] reports on. */
enum class OnboardingStage {
    WifiScanning,
    WifiProvisioning,
    AddCameraToHouse,
}
