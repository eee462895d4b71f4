/*
 * Defines the events of the trigger time page. Each defaults to
 * LockSettingPages.EventTriggerTimePage, whose scenario is the device-setting one, and the ids run
 * in order from 100000302 to 100000306.
 */
package com.brabefen.luna.analytics.settings.lock.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/** Events of the motion event trigger time page: its loading and normal states, and the time chosen. */
sealed class EventTriggerTimePageEvents(
    override val id: String,
    override val name: String,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
    override val page: Page = LockSettingPages.EventTriggerTimePage
) : Event {

    /**
     * This is a plain class, not a data object, so each instance gets its own fresh customAttr
     * map.
     */
    class Loading : EventTriggerTimePageEvents("100000302", "eventTriggerTimeLoading")

    data class LoadingDuration(override val duration: Double) :
        EventTriggerTimePageEvents("100000303", "eventTriggerTimeLoadingDuration"), Event.DurationEvent

    data object Normal : EventTriggerTimePageEvents("100000304", "eventTriggerTimePage")

    data class NormalDuration(override val duration: Double) :
        EventTriggerTimePageEvents("100000305", "eventTriggerTimePageDuration"), Event.DurationEvent

    /** The trigger time chosen, in seconds; -1 when off. */
    data class ClickTriggerTime(val seconds: Int) :
        EventTriggerTimePageEvents("100000306", "clickTriggerTime"), Event.ClickEvent {
        /**
         * Turns the chosen seconds into the button text: for example, 30 gives "30" and off gives
         * "-1".
         */
        override val button: String = seconds.toString()
    }
}
