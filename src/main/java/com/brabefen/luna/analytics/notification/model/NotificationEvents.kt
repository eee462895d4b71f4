/*
 * Each object is one notification-tap event whose id and name are the same string. Page and
 * scenario default to null, so these events carry no page or scenario of their own.
 */
package com.brabefen.luna.analytics.notification.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/** Taps on the app's notifications; logged on no page. */
sealed class NotificationEvents(
    override val id: String,
    override val name: String,
    override val page: Page? = null,
    override val scenario: Scenario? = null,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Event {

    /**
     * A new notification type needs one more object here, with its own id and name string.
     */
    data object ClickDoorbellRingingNotification :
        NotificationEvents("clickDoorbellRingingNotification", "clickDoorbellRingingNotification")

    data object ClickMotionDetectionNotification :
        NotificationEvents("clickMotionDetectionNotification", "clickMotionDetectionNotification")
}
