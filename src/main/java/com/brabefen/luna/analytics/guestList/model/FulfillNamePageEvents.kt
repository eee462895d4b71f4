/*
 * Analytics events for the guest-name page: a page view, a back click, a duration and a next
 * click. Each subclass passes a fixed id and name to the sealed parent, which exposes them with a
 * mutable attribute map. The page defaults to GuestListPages.FulfillNamePage.
 */
package com.brabefen.luna.analytics.guestList.model

import com.brabefen.luna.analytics.CommonCustomAttributeEvents
import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingButtonName
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

sealed class FulfillNamePageEvents(
    eventId: String,
    eventName: String,
    customAttributes: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
    override val page: Page = GuestListPages.FulfillNamePage,
) :
    Event {
    override val id: String = eventId
    override val name: String = eventName
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = customAttributes

    /**
     * A single shared instance, so any attribute put into its customAttr stays there for later
     * logging of this event.
     */
    data object FulfillGuestNamePage : FulfillNamePageEvents(
        eventId = "100000157",
        eventName = "fulfillGuestNamePage",
    )

    object FulfillGuestNamePageClickBack :
        FulfillNamePageEvents(
            eventId = "100000159",
            eventName = "fulfillGuestNamePageClickBack",
        ), CommonCustomAttributeEvents.BackEvent

    /**
     * The duration is stored exactly as passed; no unit or rounding is applied here.
     */
    data class FulfillGuestNamePageDuration(
        override val duration: Double,
    ) :
        FulfillNamePageEvents(
            eventId = "100000158",
            eventName = "fulfillGuestNamePageDuration",
        ), Event.DurationEvent

    /**
     * Defaults to the Send Invite label, so the click is reported as Send Invite unless a caller
     * passes another label or null.
     */
    data class FulfillGuestNamePageClickNext(
        override val button: String? = EventTrackingButtonName.SEND_INVITE.value,
    ) :
        FulfillNamePageEvents(
            eventId = "100000160",
            eventName = "fulfillGuestNamePageClickNext",
        ), Event.ClickEvent
}
