/*
 * Defines the lock settings pages, each a single instance with an id, a name and the DeviceSetting
 * scenario. LockSettingAnalytic.setCommonAttr puts the lock's serial number and name on that same
 * scenario.
 */
package com.brabefen.luna.analytics.settings.lock.model

import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.settings.SettingsScenario

/** The lock settings pages; they belong to the device-setting scenario. */
sealed class LockSettingPages(
    override val id: String,
    override val name: String,
    override val scenario: Scenario? = SettingsScenario.DeviceSetting,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Page {

    data object LockSettingPage : LockSettingPages("100033", "lock_setting_page")

    /**
     * This is the default page of every EventTriggerTimePageEvents event.
     */
    data object EventTriggerTimePage : LockSettingPages("100034", "event_trigger_time_page")
}
