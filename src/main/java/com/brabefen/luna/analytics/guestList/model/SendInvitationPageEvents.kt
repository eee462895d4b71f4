/*
 * Defines the analytics events reported on the send-invitation page as a closed set of singletons
 * and data classes. Each subtype fixes its own event id and name string. None passes a page, so
 * every event here reports against GuestListPages.SendInvitationPage. Extra fields come from the
 * Event sub-interfaces: a duration for the timing event and a button label for the click event.
 */
package com.brabefen.luna.analytics.guestList.model

import com.brabefen.luna.analytics.CommonCustomAttributeEvents
import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Event.ClickEvent
import com.brabefen.luna.analytics.common.Event.DurationEvent
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingButtonName
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * customAttr defaults to a new mutable map on each construction. For the singleton objects that
 * means one map per object, so attributes added to it stay on every later report of that event,
 * while each data-class instance starts with an empty map.
 */
sealed class SendInvitationPageEvents(
    override val id: String,
    override val name: String,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
    override val page: Page = GuestListPages.SendInvitationPage
): Event {

    /**
     * SendInvitationPage loads
     */
    data object AppAccessSendInvitationPage: SendInvitationPageEvents(
        id = "100000162",
        name = "appAccessSendInvitationPage"
    )

    /**
     * Duration reported for SendInvitationPage
     */
    data class AppAccessSendInvitationPageDuration(
        override val duration: Double,
    ) : SendInvitationPageEvents(
        id = "100000163",
        name = "appAccessSendInvitationPageDuration"
    ), Event.DurationEvent

    /**
     * SendInvitationPage user presses back
     */
    object AppAccessSendInvitationPageClickBack: SendInvitationPageEvents(
        id = "100000164",
        name = "appAccessSendInvitationPageClickBack"
    ), CommonCustomAttributeEvents.BackEvent

    /**
     * User presses the send invite button
     */
    data class AppAccessClickSendInvite(
        override val button: String? = EventTrackingButtonName.SEND_INVITE.value
    ) : SendInvitationPageEvents(
        id = "100000165",
        name = "appAccessClickSendInvite"
    ), Event.ClickEvent
}
