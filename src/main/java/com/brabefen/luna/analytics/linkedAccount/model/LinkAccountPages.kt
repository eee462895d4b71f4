/*
 * Lists the page descriptors for the linked-account screens, each a singleton with a fixed page id
 * and name.
 */
package com.brabefen.luna.analytics.linkedAccount.model

import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * Scenario defaults to LinkAccount. customAttr is exposed as a read-only Map although a mutable
 * map is built by default.
 */
sealed class LinkAccountPages(
    override val id: String,
    override val name: String,
    override val scenario: Scenario? = LinkAccountScenario.LinkAccount,
    override val customAttr: Map<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
): Page {
    data object LinkAccountPage: LinkAccountPages(
        id = "200090",
        name = "linked_account_page"
    )

    data object UserSettingPage: LinkAccountPages(
        id = "200089",
        name = "user_setting_page"
    )

    /**
     * This is the only page that overrides the default scenario, placing it under DelinkAccount
     * instead of LinkAccount.
     */
    data object CreatePasswordRecommendPage: LinkAccountPages(
        id = "200091",
        name = "password_recommend_page",
        scenario = LinkAccountScenario.DelinkAccount
    )
}
