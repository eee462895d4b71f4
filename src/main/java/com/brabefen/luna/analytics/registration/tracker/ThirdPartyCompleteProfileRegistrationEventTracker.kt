/*
 * Mirrors the complete-profile tracker for the third-party flow, sending
 * ThirdPartyCompleteProfilePageEvents entries to RegistrationTrackingAnalyticV2.log. Because both
 * trackers implement the same interface, callers can switch flows without changing the click kinds
 * they pass.
 */
package com.brabefen.luna.analytics.registration.tracker

import com.brabefen.luna.analytics.registration.RegistrationTrackingAnalyticV2
import com.brabefen.luna.analytics.registration.model.eventPage.ThirdPartyCompleteProfilePageEvents

object ThirdPartyCompleteProfileRegistrationEventTracker : OnTrackingEventCompleteProfilePage {

    override val pageEventExposure = ThirdPartyCompleteProfilePageEvents.ThirdPartyCompleteProfilePageExposure

    override fun onTrackingEvent(type: CompleteProfilePageEventType) {
        // Exhaustive over the sealed click kinds, so adding a subtype requires a branch here as
        // well.
        when (type) {
            CompleteProfilePageEventType.CompleteProfileClickSubmit -> logThirdPartyCompleteProfileClickSubmitPage()
            CompleteProfilePageEventType.CompleteProfileClickSkip -> logThirdPartyCompleteProfileClickSkipPage()
        }
    }

    private fun logThirdPartyCompleteProfileClickSubmitPage() {
        RegistrationTrackingAnalyticV2.log(
            ThirdPartyCompleteProfilePageEvents.ThirdPartyCompleteProfileClickSubmit
        )
    }

    private fun logThirdPartyCompleteProfileClickSkipPage() {
        RegistrationTrackingAnalyticV2.log(
            ThirdPartyCompleteProfilePageEvents.ThirdPartyCompleteProfileClickSkip
        )
    }
}
