/*
 * Models the analytics events of the determinator begin page as a sealed hierarchy. Each subclass
 * hands a fixed id and name to the base, which exposes them through Event together with the begin
 * page and an attribute map. No subclass overrides the page, so every event here reports
 * DeviceSetupPages.DeterminatorBeginPage.
 */
package com.brabefen.luna.analytics.setup.lock.determinator

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * The customAttributes default is evaluated on each construction, so every instance gets its own
 * empty map.
 */
sealed class DeterminatorBeginPageEvent(
    private val eventId: String,
    private val eventName: String,
    override val page: Page = DeviceSetupPages.DeterminatorBeginPage,
    private val customAttributes: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    override val id: String
        get() = eventId
    override val name: String
        get() = eventName
    /**
     * The same mutable map is returned on every read, so attributes added by callers stay on the
     * event. For the data objects, that map is one instance shared by every use.
     */
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any>
        get() = customAttributes

    /**
     * Generated equality covers only description, so PageView("a") equals PageView("a") and the id
     * plays no part.
     */
    data class PageView(override var description: String?) :
        DeterminatorBeginPageEvent("200000381", "determinatorBeginPage"),
        Event.PageViewEvent

    data class PageDuration(override var duration: Double) :
        DeterminatorBeginPageEvent("200000382", "determinatorBeginPageDuration"),
        Event.DurationEvent

    data class StartClick(override var button: String?) :
        DeterminatorBeginPageEvent("200000383", "determinatorBeginStartClick"),
        Event.ClickEvent

    data object BackClick :
        DeterminatorBeginPageEvent("200000384", "determinatorBeginBackClick"),
        Event.ClickEvent {
        /**
         * Fixed to null because this singleton carries no button label.
         */
        override val button: String? = null
    }

    data object QuitClick :
        DeterminatorBeginPageEvent("200000385", "determinatorBeginQuitClick"),
        Event.ClickEvent {
        override val button: String? = null
    }
}
