package com.brabefen.luna.analytics.linkedAccount

import com.brabefen.luna.analytics.LunaEventV3
import com.brabefen.luna.analytics.common.Event

/** Logs the linked-account screens' page events. */
object LinkAccountAnalytic {

    @JvmStatic
    fun log(event: Event) {
        LunaEventV3(event).logThis()
    }
}
