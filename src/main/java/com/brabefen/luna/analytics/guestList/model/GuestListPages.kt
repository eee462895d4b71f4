/*
 * Lists the guest list flow's pages as singleton data objects, each with a fixed id and name. All
 * of them use the GuestListScenario.Invitation scenario unless a subtype overrides it.
 * GuestListPageEvents uses GuestListPage as its default page.
 */
package com.brabefen.luna.analytics.guestList.model

import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.guestList.GuestListScenario

/**
 * The scenario here is non-null, whereas events may set it to null. Because subtypes are objects,
 * each page's default customAttr map is shared by all its users.
 */
sealed class GuestListPages(
    id: String,
    name: String,
    override val scenario: Scenario = GuestListScenario.Invitation,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Page {
    override val id: String = id
    override val name: String = name

    data object GuestListPage : GuestListPages("100028", "guest_list_page")

    data object InviteOptionPage : GuestListPages("100029", "invite_option_page")

    data object InviteViaMobilePage : GuestListPages("100030", "invite_via_mobile_page")

    data object FulfillNamePage : GuestListPages("100031", "fulfill_name_page")

    data object SendInvitationPage : GuestListPages("100032", "send_invitation_page")
}
