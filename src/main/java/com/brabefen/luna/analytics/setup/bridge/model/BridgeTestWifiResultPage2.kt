/*
 * Declares the analytics events for DeviceSetupPages.BridgeTestWifiResultPage2 as one sealed
 * hierarchy, so a `when` over these events must cover every case. Each subtype fixes its own id
 * and name and supplies the single value its event interface needs. The page defaults to this
 * screen.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Event.PageViewEvent
import com.brabefen.luna.analytics.common.Event.DurationEvent
import com.brabefen.luna.analytics.common.Event.ClickEvent
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * The page and customAttr defaults are evaluated on each construction, so every data-class
 * instance starts with its own empty attribute map.
 */
sealed class BridgeTestWifiResultPage2(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.BridgeTestWifiResultPage2,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    /**
     * Generated equals and hashCode use only description; id and name sit in the superclass and
     * are not compared.
     */
    data class PageView(override var description: String?) : PageViewEvent,
        BridgeTestWifiResultPage2(id = "200000368", name = "bridgeTestWiFiResultPage2")

    data class PageDuration(override var duration: Double) : DurationEvent,
        BridgeTestWifiResultPage2(id = "200000369", name = "bridgeTestWiFiResultPage2Duration")

    /**
     * Ids run in sequence from 200000368 to 200000372 across this file's subtypes.
     */
    data class ContinueClick(override var button: String?) : ClickEvent,
        BridgeTestWifiResultPage2(id = "200000370", name = "bridgeTestWiFiResult2ContinueClick")

    data class RetestSignalsClick(override var button: String?) : ClickEvent,
        BridgeTestWifiResultPage2(id = "200000371", name = "bridgeTestWiFiResult2RetestClick")

    /**
     * As a singleton, every use of QuitClick shares one customAttr map.
     */
    data object QuitClick : ClickEvent,
        BridgeTestWifiResultPage2(id = "200000372", name = "bridgeTestWiFiResult2QuitClick") {
        /**
         * The button is fixed at null, unlike the data-class clicks, which take it as a
         * constructor value.
         */
        override val button: String? = null
    }
}
