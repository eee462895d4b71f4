/*
 * Declares the analytics events for the DeviceSetupPages.BridgeBeginSetupWifiPage2 page; each
 * subclass fixes its event id and name, takes the page default, and mixes in a view, duration or
 * click interface that supplies its one extra field.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * Each instance gets its own empty customAttr map from the default argument, so attributes added
 * to one event stay off the others.
 */
abstract class BridgeBeginSetupWifiPage2Event(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.BridgeBeginSetupWifiPage2,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {

    data class PageView(override val description: String?) : BridgeBeginSetupWifiPage2Event("200000315", "bridgeBeginSetupWiFiPage2"), Event.PageViewEvent
    data class PageDuration(override var duration: Double) : BridgeBeginSetupWifiPage2Event("200000316", "bridgeBeginSetupWiFiPage2Duration"), Event.DurationEvent
    data class ContinueClick(override var button: String?) : BridgeBeginSetupWifiPage2Event("200000317", "bridgeBeginSetupWiFi2ContinueClick"), Event.ClickEvent
    /**
     * QuitClick is a single instance, so its one customAttr map is shared by every use; button is
     * set to null to satisfy the click interface.
     */
    data object QuitClick : BridgeBeginSetupWifiPage2Event("200000318", "bridgeBeginSetupWiFi2QuitClick"), Event.ClickEvent {
        override val button: String? = null
    }
}
