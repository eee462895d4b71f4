/*
 * Defines the device setup scenario as a singleton that carries a scenario name and a custom
 * attribute map.
 */
package com.brabefen.luna.analytics.setup

import com.brabefen.luna.analytics.common.CustomAttributeProvider
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

sealed class DeviceSetupScenario(
    override val name: String,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Scenario, CustomAttributeProvider {

    /**
     * Because this is a data object, every reference to DeviceSetup shares one attribute map.
     */
    data object DeviceSetup : DeviceSetupScenario(
        name = "device_setup",
    )
}
