/*
 * Mirrors the page-2 events for DeviceSetupPages.BridgeTestWifiResultPage3, with ids 200000373 to
 * 200000377 and names carrying "3". Callers create a data-class instance per occurrence, passing
 * the description, duration or button. QuitClick is the only case that is an object, and it
 * carries no per-event value.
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
 * customAttr is a MutableMap, so attributes added to one event instance stay on that instance.
 */
sealed class BridgeTestWifiResultPage3(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.BridgeTestWifiResultPage3,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    data class PageView(override var description: String?) : PageViewEvent,
        BridgeTestWifiResultPage3(id = "200000373", name = "bridgeTestWiFiResultPage3")

    /**
     * For the data classes, copy() can change only the constructor value, such as duration here.
     * It keeps the same id and name.
     */
    data class PageDuration(override var duration: Double) : DurationEvent,
        BridgeTestWifiResultPage3(id = "200000374", name = "bridgeTestWiFiResultPage3Duration")

    data class ContinueClick(override var button: String?) : ClickEvent,
        BridgeTestWifiResultPage3(id = "200000375", name = "bridgeTestWiFiResult3ContinueClick")

    /**
     * This class differs from ContinueClick only in its id and name; the button value stays the
     * caller's choice.
     */
    data class RetestSignalsClick(override var button: String?) : ClickEvent,
        BridgeTestWifiResultPage3(id = "200000376", name = "bridgeTestWiFiResult3RetestClick")

    /**
     * Since it is a data object, toString prints just the object name, and equality holds only
     * with itself.
     */
    data object QuitClick : ClickEvent,
        BridgeTestWifiResultPage3(
            id = "200000377",
            name = "bridgeTestWiFiResult3QuitClick"
        ) {
        /**
         * This override satisfies ClickEvent's button with a constant null.
         */
        override val button: String? = null
    }
}
