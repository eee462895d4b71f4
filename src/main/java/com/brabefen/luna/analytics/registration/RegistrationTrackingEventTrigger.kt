package com.brabefen.luna.analytics.registration

import com.brabefen.luna.analytics.registration.model.ButtonName

/** What a sign-up screen reports to its tracker: the page was shown, or a button was pressed. */
sealed class RegistrationTrackingEventTrigger {
    data object PageExposure : RegistrationTrackingEventTrigger()

    class ButtonClick(trackingEventButtonName: ButtonName) : RegistrationTrackingEventTrigger() {
        val buttonName: ButtonName = trackingEventButtonName
    }
}
