/*
 * Lists the analytics events for the setup page that checks whether the user already has a lock:
 * page exposure, time on page, and continue and quit clicks. The sealed base stores each
 * subclass's fixed id and name and serves them, the page and a per-instance attribute map through
 * the Event interface.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

sealed class SetupBridgeAlreadyHaveLockEvents(
    private val eventId: String,
    private val eventName: String,
    override val page: Page = DeviceSetupPages.SetupBridgeAlreadyHaveLockPage,
    private val customAttributes: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    override val id: String
        get() = eventId
    override val name: String
        get() = eventName
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any>
        get() = customAttributes

    data class SetupBridgeAlreadyHaveLockExposure(
        override val description: String?
    ) : SetupBridgeAlreadyHaveLockEvents(
        eventId = "200000274",
        eventName = "alreadyHaveLockCheckingPage"
    ), Event.PageViewEvent

    data class SetupBridgeAlreadyHaveLockDuration(
        override val duration: Double
    ) : SetupBridgeAlreadyHaveLockEvents(
        eventId = "200000275",
        eventName = "alreadyHaveLockCheckingPageDuration"
    ), Event.DurationEvent

    /**
     * button defaults to null, so the click can be logged without a label; because these are data
     * classes rather than objects, each instance gets its own attribute map, and two instances
     * with the same button compare equal whatever their maps hold.
     */
    data class SetupBridgeAlreadyHaveLockContinueClick(
        override val button: String? = null
    ) : SetupBridgeAlreadyHaveLockEvents(
        eventId = "200000276",
        eventName = "alreadyHaveLockCheckingContinueClick"
    ), Event.ClickEvent

    data class SetupBridgeAlreadyHaveLockQuitClick(
        override val button: String? = null
    ) : SetupBridgeAlreadyHaveLockEvents(
        eventId = "200000277",
        eventName = "alreadyHaveLockCheckingQuitClick"
    ), Event.ClickEvent
}
