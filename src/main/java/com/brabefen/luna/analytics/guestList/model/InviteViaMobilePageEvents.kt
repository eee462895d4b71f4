/*
 * Lists the invite-via-mobile-number page's analytics events, built the same way as the
 * invite-option events. Subtypes fix the id and name in their constructor call, and the base
 * reports them with the page defaulting to InviteViaMobilePage. Duration and click subtypes carry
 * their value as a constructor field.
 */
package com.brabefen.luna.analytics.guestList.model

import com.brabefen.luna.analytics.CommonCustomAttributeEvents
import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingButtonName
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

sealed class InviteViaMobilePageEvents(
    private val eventId: String,
    private val eventName: String,
    private val customAttributes: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
    override val page: Page = GuestListPages.InviteViaMobilePage
) : Event {
    override val id: String get() = eventId
    override val name: String get() = eventName
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> get() =
        customAttributes

    data object InviteViaMobileNumberPage : InviteViaMobilePageEvents(
        eventId = "100000152",
        eventName = "inviteViaMobileNumberPage",
    )

    data class InviteViaMobileNumberPageDuration(override val duration: Double) : InviteViaMobilePageEvents(
        eventId = "100000153",
        eventName = "inviteViaMobileNumberPageDuration"
    ), Event.DurationEvent

    /**
     * The default label comes from SEND_INVITE, and the type also allows a null button.
     */
    data class InviteViaMobileNumberPageClickNext(override val button: String? = EventTrackingButtonName.SEND_INVITE.value) : InviteViaMobilePageEvents(
        eventId = "100000154",
        eventName = "inviteViaMobileNumberPageClickNext"
    ), Event.ClickEvent

    object InviteViaMobileNumberPageClickBack : InviteViaMobilePageEvents(
        eventId = "100000155",
        eventName = "inviteViaMobileNumberPageClickBack",
    ), CommonCustomAttributeEvents.BackEvent
}
