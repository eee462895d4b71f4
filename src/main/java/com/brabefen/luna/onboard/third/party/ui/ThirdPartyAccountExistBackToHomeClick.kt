/*
 * Wraps a callback so that invoking it logs a back-to-home button click for the
 * already-existing-account page under the third-party scenario, then runs the callback.
 */
package com.brabefen.luna.onboard.third.party.ui

import com.brabefen.luna.analytics.registration.model.ButtonName
import com.brabefen.luna.analytics.registration.model.RegistrationEventId
import com.brabefen.luna.analytics.registration.model.RegistrationPageTracking
import com.brabefen.luna.analytics.registration.model.SCENARIO
import com.brabefen.luna.analytics.registration.model.logEventButtonClicked

class ThirdPartyAccountExistBackToHomeClick(val onClick: () -> Unit): () -> Unit {
    override fun invoke() {
        logEventButtonClicked(
            RegistrationPageTracking.ALREADY_EXISTED_ACCOUNT,
            RegistrationEventId.ALREADY_EXISTED_ACCOUNT_PAGE_CLICK_BACK_TO_HOME_PAGE,
            ButtonName.BACK_TO_HOME_PAGE.value,
            SCENARIO.THIRD_PARTY.value,
        )
        // Runs only after the log call returns, so the click is recorded even if the callback
        // throws.
        onClick()
    }
}
