/*
 * Handles a resend-by-SMS click: logs a button-click tracking event, if a tracker is given, before
 * calling the resend action.
 */
package com.brabefen.luna.onboard.common

import com.brabefen.luna.analytics.registration.RegistrationTrackingEventTrigger
import com.brabefen.luna.analytics.registration.model.ButtonName

internal class ResendSmsClick(
    private val onTrackingEvent: ((RegistrationTrackingEventTrigger) -> Unit)?,
    private val onResend: () -> Unit
) : () -> Unit {
    override fun invoke() = onResendSmsClick()

    fun onResendSmsClick() {
        // A null tracker skips logging, but the resend still runs.
        onTrackingEvent?.invoke(RegistrationTrackingEventTrigger.ButtonClick(ButtonName.RESEND_SMS))
        onResend()
    }
}
