/*
 * Defines the analytics events for the door sense guide page. The sealed base pins each event's id
 * and name to this page and keeps a custom attribute map. Each subtype adds a view description, a
 * duration or a clicked button through an Event interface.
 */
package com.brabefen.luna.analytics.setup.lock.installationInstruction

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * The page parameter is typed to the guide page itself, so no subtype can report another page.
 */
sealed class DoorSenseGuidePageEvent(
    override val id: String,
    override val name: String,
    override val page: DeviceSetupPages.DoorSenseGuidePage = DeviceSetupPages.DoorSenseGuidePage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {

    /**
     * The description is a var, so changing it after creation also changes equals and hashCode.
     */
    data class PageView(override var description: String?) : DoorSenseGuidePageEvent(
        "200000445",
        "doorsenseGuidePage"
    ), Event.PageViewEvent

    data class PageDuration(override var duration: Double) : DoorSenseGuidePageEvent(
        "200000446",
        "doorsenseGuidePageDuration"
    ), Event.DurationEvent

    data class ViewClick(override var button: String?) : DoorSenseGuidePageEvent(
        "200000447",
        "doorsenseGuideViewClick"
    ), Event.ClickEvent

    data class SkipClick(override var button: String?) : DoorSenseGuidePageEvent(
        "200000448",
        "doorsenseGuideSkipClick"
    ), Event.ClickEvent

    data object QuitClick : DoorSenseGuidePageEvent(
        "200000449",
        "doorsenseGuideQuitClick"
    ), Event.ClickEvent {
        /**
         * As a single object it takes no constructor argument, so its button is fixed to null.
         */
        override val button: String? = null
    }
}
