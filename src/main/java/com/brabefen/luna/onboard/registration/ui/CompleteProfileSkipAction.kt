/*
 * Skip-button click handler: reports the skip event to the page tracker when one is given, then
 * runs the skip callback whether or not tracking happened.
 */
package com.brabefen.luna.onboard.registration.ui

import com.brabefen.luna.analytics.registration.tracker.CompleteProfilePageEventType
import com.brabefen.luna.analytics.registration.tracker.OnTrackingEventCompleteProfilePage

class CompleteProfileSkipAction(
    private val page: OnTrackingEventCompleteProfilePage?,
    private val onSkip: () -> Unit
) : () -> Unit {
    override fun invoke() {
        page?.onTrackingEvent(CompleteProfilePageEventType.CompleteProfileClickSkip)
        onSkip()
    }
}
