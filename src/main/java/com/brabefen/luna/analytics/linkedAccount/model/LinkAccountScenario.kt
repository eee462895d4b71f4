/*
 * Names the two scenarios that the linked-account pages can belong to, each distinguished only by
 * its display name.
 */
package com.brabefen.luna.analytics.linkedAccount.model

import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * Both subtypes are singletons, so the default customAttr map is created once per object and
 * shared by every use of it.
 */
sealed class LinkAccountScenario(
    override val name: String,
    override val customAttr: Map<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
): Scenario {
    data object LinkAccount: LinkAccountScenario(
        name = "Link Account",
    )

    data object DelinkAccount: LinkAccountScenario(
        name = "Delink Account",
    )
}
