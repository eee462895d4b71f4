/*
 * Declares the user settings page analytics events, which default to
 * LinkAccountPages.UserSettingPage and add a scenario property to the Event contract.
 */
package com.brabefen.luna.analytics.linkedAccount.model.eventPage

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.linkedAccount.model.LinkAccountPages
import com.brabefen.luna.analytics.registration.model.ButtonName

/**
 * The scenario default reads the page parameter, so an object passing a different page takes that
 * page's scenario unless it sets scenario itself.
 */
sealed class UserSettingPageEvents(
    override val id: String,
    override val name: String,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
    override val page: Page = LinkAccountPages.UserSettingPage,
    override val scenario: Scenario? = page.scenario
) : Event {
    /**
     * Sets scenario to null, replacing the page's scenario; ClickLinkedAccount keeps the default.
     */
    data object UserSettingsPageExposure : UserSettingPageEvents(
        id = "200000524",
        name = "userSettingsPageExposure",
        scenario = null,
    )

    data object ClickLinkedAccount : UserSettingPageEvents(
        id = "200000525",
        name = "clickLinkedAccount",
        customAttr = mutableMapOf(EventTrackingCustomizeAttributeKey.BUTTON_NAME to ButtonName.LINKED_ACCOUNT.value),
    )
}
