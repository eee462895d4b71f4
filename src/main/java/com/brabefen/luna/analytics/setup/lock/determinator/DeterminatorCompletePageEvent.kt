/*
 * Models the analytics events of the determinator complete page as a sealed hierarchy. It follows
 * the begin-page pattern, using ids 200000386 to 200000390. Subclasses supply only an id and a
 * name. The base supplies the complete page and a fresh attribute map per construction, and
 * returns both through the Event overrides.
 */
package com.brabefen.luna.analytics.setup.lock.determinator

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * The page parameter is never passed by the subclasses below, so every event reports
 * DeviceSetupPages.DeterminatorCompletePage.
 */
sealed class DeterminatorCompletePageEvent(
    private val eventId: String,
    private val eventName: String,
    override val page: Page = DeviceSetupPages.DeterminatorCompletePage,
    private val customAttributes: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    override val id: String
        get() = eventId
    override val name: String
        get() = eventName
    /**
     * This returns the backing map itself rather than a copy. Writes through customAttr therefore
     * persist, and on BackClick and QuitClick they persist across all uses.
     */
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any>
        get() = customAttributes

    data class PageView(override var description: String?) :
        DeterminatorCompletePageEvent("200000386", "determinatorCompletePage"),
        Event.PageViewEvent

    /**
     * The duration is a var, so it can be changed after construction. Equality and hashCode depend
     * only on it.
     */
    data class PageDuration(override var duration: Double) :
        DeterminatorCompletePageEvent("200000387", "determinatorCompletePageDuration"),
        Event.DurationEvent

    data class ContinueClick(override var button: String?) :
        DeterminatorCompletePageEvent("200000388", "determinatorCompleteContinueClick"),
        Event.ClickEvent

    data object BackClick :
        DeterminatorCompletePageEvent("200000389", "determinatorCompleteBackClick"),
        Event.ClickEvent {
        /**
         * Always null because the object has no constructor through which a label could be
         * supplied.
         */
        override val button: String? = null
    }

    data object QuitClick :
        DeterminatorCompletePageEvent("200000390", "determinatorCompleteQuitClick"),
        Event.ClickEvent {
        override val button: String? = null
    }
}
