/*
 * Wraps a continue callback as a () -> Unit handler: each call or click first reports a CONTINUE
 * button click to the optional tracker, then runs the action.
 */
package com.brabefen.luna.onboard.common

import com.brabefen.luna.analytics.registration.RegistrationTrackingEventTrigger
import com.brabefen.luna.analytics.registration.model.ButtonName

class ContinueAction(
    private val trackingEvent: ((RegistrationTrackingEventTrigger) -> Unit)?,
    private val onAction: () -> Unit,
)  : () -> Unit {

    fun onClick(){
        trackingEvent?.invoke(RegistrationTrackingEventTrigger.ButtonClick(trackingEventButtonName = ButtonName.CONTINUE))
        onAction()
    }

    override fun invoke() {
        onClick()
    }
}
