/*
 * Wraps a notification event in LunaEventV3 and logs it at once.
 */
package com.brabefen.luna.analytics.notification

import com.brabefen.luna.analytics.LunaEventV3
import com.brabefen.luna.analytics.common.Event

/** Logs the notification events. */
object NotificationEventAnalytic {

    /**
     * Static, for Java callers.
     */
    @JvmStatic
    fun log(event: Event) {
        LunaEventV3(event).logThis()
    }
}
