/*
 * Declares the settings screen as an analytics page, and the settings events use it as their
 * default page.
 */
package com.brabefen.luna.analytics.settings.model

import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

sealed class SettingPages(
    override val id: String,
    override val name: String,
    override val scenario: Scenario?,
    override val customAttr: Map<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Page {

    /**
     * It has no scenario, so the value is null. Its customAttr is typed read-only but is built as
     * a mutable map.
     */
    data object SettingPage : SettingPages(
        id = "100027",
        name = "setting_page",
        scenario = null
    )
}
