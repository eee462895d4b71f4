/*
 * Click handler for the Google button that logs a create-account page click event in the
 * third-party scenario, then runs the caller's onClick.
 */
package com.brabefen.luna.onboard.registration.ui

import com.brabefen.luna.analytics.registration.model.ButtonName
import com.brabefen.luna.analytics.registration.model.RegistrationEventId
import com.brabefen.luna.analytics.registration.model.RegistrationPageTracking
import com.brabefen.luna.analytics.registration.model.SCENARIO
import com.brabefen.luna.analytics.registration.model.logEventButtonClicked

class GoogleLoginClickHandler(private val onClick: () -> Unit) : () -> Unit {
    override fun invoke() {
        logAndInvoke()
    }

    fun logAndInvoke() {
        logEventButtonClicked(
            RegistrationPageTracking.CREATE_ACCOUNT,
            RegistrationEventId.CREATE_ACCOUNT_PAGE_CLICK_GOOGLE,
            ButtonName.GOOGLE.value,
            SCENARIO.THIRD_PARTY.value
        )
        // Runs only after logging, so the click event is recorded before the caller's action
        // starts.
        onClick()
    }
}
