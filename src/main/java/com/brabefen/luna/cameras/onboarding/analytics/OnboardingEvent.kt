package com.brabefen.luna.cameras.onboarding.analytics

import com.brabefen.luna.cameras.analytics.AnalyticsEvent

class OnboardingEvent(
    private val stage: OnboardingStage,
    private val state: OnboardingState,
    private val message: String? = null,
    private val serial: String? = null,
    private val cameraId: String? = null,
    private val isReonboarding: Boolean = false,
): AnalyticsEvent {
    override val name: String
        get() = "CameraOnboardingAnalyticsEvent"
    override val properties: Map<String, Any>
        get() = mutableMapOf<String, Any>().apply {
            put("cameraOnboardingStage", stage)
            put("cameraOnboardingState", state)
            // Always sent, false unless set.
            put("isReonboarding", isReonboarding)
            message?.let{ put("cameraOnboardingMessage", it) }
            serial?.let{put("cameraSerialNumber", it)}
            cameraId?.let{ put("cameraId", it) }
        }.toMap()
}
