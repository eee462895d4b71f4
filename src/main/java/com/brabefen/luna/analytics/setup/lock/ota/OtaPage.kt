/*
 * Identifies the three pages of the OTA update flow as singleton Page objects. Each has a fixed id
 * and name and falls back to the DeviceSetup scenario.
 */
package com.brabefen.luna.analytics.setup.lock.ota

import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupScenario

sealed class OtaPage(
    override val id: String,
    override val name: String,
    override val scenario: Scenario = DeviceSetupScenario.DeviceSetup,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Page {
    /**
     * Checking reports the generic name loading_page, while the other two names carry an OTA
     * prefix.
     */
    data object Checking : OtaPage("200016", "loading_page")
    data object Updating : OtaPage("200083", "OTA_updating_loading_page")
    data object Complete : OtaPage("200065", "OTA_complete_page")
}
