/*
 * Defines the analytics events for a bridge's first Wi-Fi setup page. Each event defaults its page
 * to BridgeBeginSetupWifiPage1 and also implements one Event sub-interface: page view, duration or
 * click.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

sealed class BridgeBeginSetupWifiPage1Event(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.BridgeBeginSetupWifiPage1,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {

    /**
     * description may be null.
     */
    data class PageView(
        override val description: String?,
    ) : BridgeBeginSetupWifiPage1Event(
        id = "200000311",
        name = "bridgeBeginSetupWiFiPage1"
    ), Event.PageViewEvent

    /**
     * duration is a var, so a caller can change the value on the same instance after it is
     * created.
     */
    data class PageDuration(
        override var duration: Double,
    ) : BridgeBeginSetupWifiPage1Event(
        id = "200000312",
        name = "bridgeBeginSetupWiFiPage1Duration"
    ), Event.DurationEvent

    /**
     * button is a var and may be null.
     */
    data class ContinueClick(
        override var button: String?,
    ) : BridgeBeginSetupWifiPage1Event(
        id = "200000313",
        name = "bridgeBeginSetupWiFi1ContinueClick"
    ), Event.ClickEvent

    /**
     * As a singleton it takes no constructor arguments, so it fixes its button to null.
     */
    data object QuitClick : BridgeBeginSetupWifiPage1Event(
        id = "200000314",
        name = "bridgeBeginSetupWiFi1QuitClick"
    ), Event.ClickEvent {
        override val button: String? = null
    }
}
