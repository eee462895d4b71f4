/*
 * Wraps the voice call callback as a () -> Unit handler; each call reports a TRY_VOICE_CALL button
 * click to the tracker if present, then runs the action.
 */
package com.brabefen.luna.onboard.common

import com.brabefen.luna.analytics.registration.RegistrationTrackingEventTrigger
import com.brabefen.luna.analytics.registration.model.ButtonName

class TryVoiceCallAction (
    private val trackingEvent: ((RegistrationTrackingEventTrigger) -> Unit)?,
    private val onAction: () -> Unit,
) : () -> Unit {

    fun onClick() {
        trackingEvent?.invoke(RegistrationTrackingEventTrigger.ButtonClick(trackingEventButtonName = ButtonName.TRY_VOICE_CALL))
        onAction()
    }

    override fun invoke() {onClick()}
}
