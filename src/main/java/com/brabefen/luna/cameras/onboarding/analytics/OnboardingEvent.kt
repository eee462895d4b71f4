/*
 * Describes one camera onboarding analytics event: a fixed event name plus properties built from
 * stage, state and the re-onboarding flag, with the message, serial number and camera id added
 * only when present.
 */
package com.brabefen.luna.cameras.onboarding.analytics

import com.brabefen.luna.cameras.analytics.AnalyticsEvent

class OnboardingEvent(
    private val stage: OnboardingStage,
    private val state: OnboardingState,
    private val detail: String? = null,
    private val cameraSerialNumber: String? = null,
    private val deviceId: String? = null,
    private val onboardingType: Boolean = false,
): AnalyticsEvent {
    override val name: String
        get() = "CameraOnboardingAnalyticsEvent"
    /**
     * The map is rebuilt on every read, and toMap hands back a read-only map; null optionals are
     * skipped because values must be non-null.
     */
    override val properties: Map<String, Any>
        get() = mutableMapOf<String, Any>().apply {
            put("cameraOnboardingStage", stage)
            put("cameraOnboardingState", state)
            put("isReonboarding", onboardingType)
            detail?.let{ put("cameraOnboardingMessage", it) }
            cameraSerialNumber?.let{put("cameraSerialNumber", it)}
            deviceId?.let{ put("cameraId", it) }
        }.toMap()
}
