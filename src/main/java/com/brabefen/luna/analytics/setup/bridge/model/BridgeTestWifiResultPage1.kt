/*
 * Defines the analytics events for the first bridge Wi-Fi test result screen: a page view, a
 * duration, and continue, retest and quit clicks. Each subclass passes a fixed id and name to the
 * sealed parent, which supplies the page and the attribute map.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * The customAttr default is built on each construction, so every data class instance starts with
 * its own empty map.
 */
sealed class BridgeTestWifiResultPage1(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.BridgeTestWifiResultPage1,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    /**
     * 200000363 PageView
     */
    data class PageView(override var description: String?) :
        BridgeTestWifiResultPage1(id = "200000363", name = "bridgeTestWiFiResultPage1"), Event.PageViewEvent

    /**
     * 200000364 Duration
     */
    data class PageDuration(override var duration: Double) :
        BridgeTestWifiResultPage1(id = "200000364", name = "bridgeTestWiFiResultPage1Duration"), Event.DurationEvent

    /**
     * 200000365 Click
     */
    data class ContinueClick(override var button: String?) :
        BridgeTestWifiResultPage1(id = "200000365", name = "bridgeTestWiFiResult1ContinueClick"), Event.ClickEvent

    /**
     * 200000366 Click
     */
    data class RetestSignalsClick(override var button: String?) :
        BridgeTestWifiResultPage1(id = "200000366", name = "bridgeTestWiFiResult1RetestClick"), Event.ClickEvent

    /**
     * 200000367 Click
     */
    data object QuitClick :
        BridgeTestWifiResultPage1(id = "200000367", name = "bridgeTestWiFiResult1QuitClick"), Event.ClickEvent {
        /**
         * QuitClick is a single object, so its button is always null. Its one customAttr map is
         * shared by every use and keeps any entries added earlier.
         */
        override val button: String? = null
    }
}
