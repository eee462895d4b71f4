package com.brabefen.luna.analytics.settings

import com.brabefen.luna.analytics.common.CustomAttributeProvider
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/** The settings flows; the device whose settings are open is kept on the scenario, so each event of its pages carries it. */
sealed class SettingsScenario(
    override val name: String,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Scenario, CustomAttributeProvider {

    data object DeviceSetting : SettingsScenario(
        name = "device_setting",
    )
}
