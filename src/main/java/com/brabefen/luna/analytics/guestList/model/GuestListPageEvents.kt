/*
 * Defines the guest list screen's analytics events as a sealed hierarchy of Event, each subtype
 * fixing its own id and name strings. Unless overridden, every event is attached to
 * GuestListPages.GuestListPage and takes that page's scenario. Page-view and duration events
 * explicitly drop the scenario, and the invite-option click events add a button label.
 */
package com.brabefen.luna.analytics.guestList.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingButtonName
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * Each data object is a singleton, so its default customAttr map is created once and any entries
 * put into it persist for every later use of that event.
 */
sealed class GuestListPageEvents(
    id: String,
    name: String,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
    override val page: Page = GuestListPages.GuestListPage,
    override val scenario: Scenario? = page.scenario
) : Event {
    override val id: String = id
    override val name: String = name

    // Page view and duration events carry no scenario
    data object GuestListPage : GuestListPageEvents("100000138", "guestListPage", scenario = null)

    /**
     * The duration value comes from the caller. Like the page-view event, it overrides the
     * scenario to null.
     */
    data class GuestListPageDuration(
        override val duration: Double
    ) : GuestListPageEvents("100000139", "guestListPageDuration", scenario = null), Event.DurationEvent

    /**
     * The button label defaults to the matching EventTrackingButtonName value, but a caller can
     * pass any other string.
     */
    data class InviteClickAppAccess(
        override val button: String = EventTrackingButtonName.APP_ACCESS.value
    ) : GuestListPageEvents("100000141", "inviteClickAppAccess"), Event.ClickEvent

    data class InviteClickEntryCode(
        override val button: String = EventTrackingButtonName.ENTRY_CODE_ONLY.value
    ) : GuestListPageEvents("100000142", "inviteClickEntryCode"), Event.ClickEvent

    data class InviteClickFingerprint(
        override val button: String = EventTrackingButtonName.FINGERPRINT_ONLY.value
    ) : GuestListPageEvents("100000143", "inviteClickFingerprint"), Event.ClickEvent

    data class InviteClickFaceScan(
        override val button: String = EventTrackingButtonName.FACESCAN_ONLY.value
    ) : GuestListPageEvents("100000144", "inviteClickFaceScan"), Event.ClickEvent

    data class InviteClickContactlessKey(
        override val button: String = EventTrackingButtonName.CONTACTLESS_KEY_ONLY.value
    ) : GuestListPageEvents("100000145", "inviteClickContactlessKey"), Event.ClickEvent

    /**
     * Unlike the page-view and duration events, this keeps the page's scenario. It is not a
     * ClickEvent, so it carries no button field.
     */
    data object ClickInvite : GuestListPageEvents("100000140", "clickInvite")
}
