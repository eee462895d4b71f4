/*
 * Turns each complete-profile click kind into its matching CompleteProfilePageEvents entry and
 * passes it to RegistrationTrackingAnalyticV2.log. The page's exposure event is published through
 * the shared interface property rather than logged here.
 */
package com.brabefen.luna.analytics.registration.tracker

import com.brabefen.luna.analytics.registration.RegistrationTrackingAnalyticV2
import com.brabefen.luna.analytics.registration.model.eventPage.CompleteProfilePageEvents

/**
 * Tracking Flow Button on Complete Profile Page Registration
 * 1. Click Submit
 * 2. Click Skip
 * */
object CompleteProfileRegistrationEventTracker : OnTrackingEventCompleteProfilePage {

    override val pageEventExposure = CompleteProfilePageEvents.CompleteProfilePageExposure

    override fun onTrackingEvent(type: CompleteProfilePageEventType) {
        // A when over the sealed type must cover every subtype, so a new
        // CompleteProfilePageEventType needs a branch here and in the third-party tracker.
        when (type) {
            CompleteProfilePageEventType.CompleteProfileClickSubmit -> logCompleteProfileClickSubmitPage()
            CompleteProfilePageEventType.CompleteProfileClickSkip -> logCompleteProfileClickSkipPage()
        }
    }

    private fun logCompleteProfileClickSubmitPage() {
       RegistrationTrackingAnalyticV2.log(
            CompleteProfilePageEvents.CompleteProfileClickSubmit
        )
    }

    private fun logCompleteProfileClickSkipPage() {
        RegistrationTrackingAnalyticV2.log(
            CompleteProfilePageEvents.CompleteProfileClickSkip
        )
    }
}
