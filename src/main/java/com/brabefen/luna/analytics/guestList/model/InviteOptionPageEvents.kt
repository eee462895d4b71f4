/*
 * Defines the invite-option page's analytics events as a closed set. Each subtype hands the base a
 * fixed id and name, and the base exposes them, the page and an attribute map through Event.
 * Views, durations, clicks and back presses differ only in the extra interface each subtype adds.
 */
package com.brabefen.luna.analytics.guestList.model

import com.brabefen.luna.analytics.CommonCustomAttributeEvents
import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingButtonName
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

sealed class InviteOptionPageEvents(
    private val eventId: String,
    private val eventName: String,
    private val customAttributes: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
    override val page: Page = GuestListPages.InviteOptionPage
) : Event {
    override val id: String get() = eventId
    override val name: String get() = eventName
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> get() =
        customAttributes

    data object InviteOptionPage : InviteOptionPageEvents(
        eventId = "100000146",
        eventName = "inviteOptionPage",
    )

    /**
     * Duration is the only per-instance value, so two instances with the same duration compare
     * equal.
     */
    data class InviteOptionPageDuration(override val duration: Double) : InviteOptionPageEvents(
        eventId = "100000147",
        eventName = "inviteOptionPageDuration"
    ), Event.DurationEvent

    /**
     * Button defaults to the mobile-number label, but callers may pass another string or null.
     */
    data class InviteOptionPageClickMobileNumber(override val button: String? = EventTrackingButtonName.INVITE_VIA_MOBILE_NUMBER.value) : InviteOptionPageEvents(
        eventId = "100000148",
        eventName = "inviteOptionPageClickMobileNumber"
    ), Event.ClickEvent

    data class InviteOptionPageClickContact(override val button: String? = EventTrackingButtonName.INVITE_A_CONTACT.value) : InviteOptionPageEvents(
        eventId = "100000149",
        eventName = "inviteOptionPageClickContact"
    ), Event.ClickEvent

    object InviteOptionPageClickBack : InviteOptionPageEvents(
        eventId = "100000150",
        eventName = "inviteOptionPageClickBack",
    ), CommonCustomAttributeEvents.BackEvent
}
