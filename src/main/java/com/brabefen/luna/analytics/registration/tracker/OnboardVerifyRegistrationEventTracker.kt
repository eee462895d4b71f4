/*
 * Logs verify-phone registration events by turning a page and a trigger into an event id and
 * handing it to the page's logging extensions. For a page exposure, the id comes from the page
 * alone. For a button click, resolveEventId picks the id from the button and from whether the page
 * is the plain verify-phone page. The object holds no state, so calls can come in any order.
 */
package com.brabefen.luna.analytics.registration.tracker

import com.brabefen.luna.analytics.registration.RegistrationTrackingEventTrigger
import com.brabefen.luna.analytics.registration.model.ButtonName
import com.brabefen.luna.analytics.registration.model.RegistrationEventId
import com.brabefen.luna.analytics.registration.model.RegistrationPageTracking
import com.brabefen.luna.analytics.registration.model.logEventButtonClicked
import com.brabefen.luna.analytics.registration.model.logRegistrationPageStart
import com.brabefen.luna.analytics.registration.model.toExposeEventId

internal object OnboardVerifyRegistrationEventTracker {


    /**
     * Resolve the specific RegistrationEventId for a button click based on button and page.
     * @param buttonName the ButtonName enum
     * @param page the current registration page tracking state
     * @return the corresponding RegistrationEventId
     */

    fun resolveEventId(buttonName: ButtonName, page: RegistrationPageTracking): RegistrationEventId {
        // Only VERIFY_PHONE_PAGE counts as the plain page, and every other page gets the
        // THIRD_PARTY ids; for example, CONTINUE on VERIFY_PHONE_PAGE gives
        // VERIFY_PHONE_PAGE_CLICK_CONTINUE, and on any other page it gives
        // THIRD_PARTY_VERIFY_PHONE_PAGE_CLICK_CONTINUE.
        val isVerifyPhonePage = page == RegistrationPageTracking.VERIFY_PHONE_PAGE

        // Each handled button maps to exactly two ids, one for each side of the page check.
        return when (buttonName) {
            ButtonName.RESEND_SMS -> if (isVerifyPhonePage)
                RegistrationEventId.VERIFY_PHOTO_PAGE_CLICK_RESEND_SMS
            else
                RegistrationEventId.THIRD_PARTY_VERIFY_PHONE_PAGE_CLICK_RESEND_SMS

            ButtonName.TRY_VOICE_CALL -> if (isVerifyPhonePage)
                RegistrationEventId.VERIFY_PHONE_PAGE_CLICK_TRY_VOICE_CALL
            else
                RegistrationEventId.THIRD_PARTY_VERIFY_PHONE_PAGE_CLICK_TRY_VOICE_CALL

            ButtonName.RESEND_BY_WHATSAPP ->  if (isVerifyPhonePage)
                RegistrationEventId.VERIFY_PHONE_PAGE_CLICK_RESEND_BY_WHATS_APP
            else
                RegistrationEventId.THIRD_PARTY_VERIFY_PHONE_PAGE_CLICK_RESEND_BY_WHATS_APP

            ButtonName.CONTINUE -> if (isVerifyPhonePage)
                RegistrationEventId.VERIFY_PHONE_PAGE_CLICK_CONTINUE
            else
                RegistrationEventId.THIRD_PARTY_VERIFY_PHONE_PAGE_CLICK_CONTINUE

            ButtonName.BACK -> if (isVerifyPhonePage)
                RegistrationEventId.VERIFY_PHONE_PAGE_CLICK_BACK
            else
                RegistrationEventId.THIRD_PARTY_VERIFY_PHONE_PAGE_CLICK_BACK

            else ->  TODO("Not exist ${buttonName} in verify phone page")
        }
    }


    /**
     * Dispatches on the trigger type and passes scenario unchanged to either logging call, sending
     * null when the caller gives none.
     */
    fun onTrackingEvent(
        page: RegistrationPageTracking,
        trackingEvent: RegistrationTrackingEventTrigger,
        scenario: String? = null
    ) {
        when (trackingEvent) {
            is RegistrationTrackingEventTrigger.PageExposure -> {
                // Exposure needs no button, so its id comes straight from the page through
                // toExposeEventId.
                page.logRegistrationPageStart(
                    eventId = page.toExposeEventId(),
                    scenario = scenario,
                )
            }

            is RegistrationTrackingEventTrigger.ButtonClick -> {
                // The click id depends on both the button and the page, while the button's value
                // string is sent separately as the category value.
                val eventId = resolveEventId(trackingEvent.buttonName, page)
                page.logEventButtonClicked(
                    eventId = eventId,
                    categoryValue = trackingEvent.buttonName.value,
                    scenario = scenario,
                )
            }
        }
    }
}
