/*
 * Names the analytics scenarios of the guest-list flow. Each subclass passes a name and optional
 * attributes, which the sealed parent exposes through the Scenario properties.
 */
package com.brabefen.luna.analytics.guestList

import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

sealed class GuestListScenario(
    scenarioName: String,
    customAttributes: Map<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Scenario {
    override val name: String = scenarioName
    override val customAttr: Map<EventTrackingCustomizeAttributeKey, Any> = customAttributes

    /**
     * Uses the default attribute map, so its customAttr is empty.
     */
    data object Invitation: GuestListScenario(
        scenarioName = "invitation",
    )
}
