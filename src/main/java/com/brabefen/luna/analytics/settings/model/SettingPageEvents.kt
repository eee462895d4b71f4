/*
 * Defines the settings page's analytics events as a closed set. Each subtype fixes its own
 * numeric-string id and name, and they all inherit SettingPage as their page.
 */
package com.brabefen.luna.analytics.settings.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

sealed class SettingPageEvents(
    override val id: String,
    override val name: String,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
    override val page: Page = SettingPages.SettingPage
) : Event {

    data object ClickHouseName : SettingPageEvents(
        id = "100000136",
        name = "clickHouseName",
    )

    data object ClickEditHouseOwner : SettingPageEvents(
        id = "100000137",
        name = "clickEditHouseOwner",
    )

    data object LockSettingPage : SettingPageEvents(
        id = "100000134",
        name = "lockSettingPage",
    )

    /**
     * Each instance carries its own measured value. Data-class equality compares only duration,
     * not the inherited id or name.
     */
    data class LockSettingPageDuration(
        override val duration: Double,
    ) : SettingPageEvents(
        id = "100000135",
        name = "lockSettingPageDuration"
    ), Event.DurationEvent
}
