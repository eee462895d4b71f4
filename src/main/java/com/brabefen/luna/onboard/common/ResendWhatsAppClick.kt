/*
 * Handles a resend-by-WhatsApp click: logs a tracking event, if a tracker is supplied, and then
 * calls the resend action.
 */
package com.brabefen.luna.onboard.common

import com.brabefen.luna.analytics.registration.RegistrationTrackingEventTrigger
import com.brabefen.luna.analytics.registration.model.ButtonName

internal class ResendWhatsAppClick(
    private val onTrackingEvent: ((RegistrationTrackingEventTrigger) -> Unit)?,
    private val onResend: () -> Unit
) : () -> Unit {
    override fun invoke() = onResendWhatsAppClick()

    fun onResendWhatsAppClick() {
        // The event is sent before onResend, and a null tracker only skips logging.
        onTrackingEvent?.invoke(RegistrationTrackingEventTrigger.ButtonClick(ButtonName.RESEND_BY_WHATSAPP))
        onResend()
    }
}
