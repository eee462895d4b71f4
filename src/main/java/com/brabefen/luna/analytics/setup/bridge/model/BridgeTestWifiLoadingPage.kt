/*
 * Defines the analytics events for the bridge Wi-Fi test loading screen: a page view with an
 * optional description, and a duration. Each subclass passes a fixed id and name to the sealed
 * parent, which sets the page and gives each instance a new empty attribute map.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * Equality and copy in the data subclasses use only their own constructor value, not id, name,
 * page or customAttr.
 */
sealed class BridgeTestWifiLoadingPage(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.BridgeTestWifiLoadingPage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    /**
     * 200000361 PageView
     */
    data class PageView(override var description: String?) :
        BridgeTestWifiLoadingPage(id = "200000361", name = "bridgeTestWiFiLoadingPage"), Event.PageViewEvent

    /**
     * 200000362 Duration
     */
    data class PageDuration(override var duration: Double) :
        BridgeTestWifiLoadingPage(id = "200000362", name = "bridgeTestWiFiLoadingPageDuration"), Event.DurationEvent
}
