package com.brabefen.luna.analytics.settings.lock.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/** Events of the lock settings page. */
sealed class LockSettingPageEvents(
    override val id: String,
    override val name: String,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
    override val page: Page = LockSettingPages.LockSettingPage
) : Event {

    data object ClickEventTriggerTime : LockSettingPageEvents("100000300", "clickEventTriggerTime")

    /** The motion alert switch turned on or off; the button says which. */
    data class ClickMotionAlert(val enabled: Boolean) :
        LockSettingPageEvents("100000301", "clickMotionAlert"), Event.ClickEvent {
        override val button: String = if (enabled) "on" else "off"
    }
}
