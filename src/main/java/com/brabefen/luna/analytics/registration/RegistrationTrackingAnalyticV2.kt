package com.brabefen.luna.analytics.registration

import com.brabefen.luna.analytics.LunaEventV3
import com.brabefen.luna.analytics.common.Event

/** Logs the sign-up flow's page events. */
object RegistrationTrackingAnalyticV2 {

    @JvmStatic
    fun log(event: Event) {
        LunaEventV3(event).logThis()
    }
}
