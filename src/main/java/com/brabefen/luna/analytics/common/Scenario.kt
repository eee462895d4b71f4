package com.brabefen.luna.analytics.common

import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * The flow a page belongs to; its name and attributes go with each event logged on its pages.
 */
interface Scenario {
    val name: String
    val customAttr: Map<EventTrackingCustomizeAttributeKey, Any>
}
