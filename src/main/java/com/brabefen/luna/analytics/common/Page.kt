package com.brabefen.luna.analytics.common

import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * A tracked screen: events name it as their page, and its attributes go with each event logged on it.
 */
interface Page : CustomAttributeProvider {
    val id: String
    val name: String
    val scenario: Scenario?
    override val customAttr: Map<EventTrackingCustomizeAttributeKey, Any>
}
