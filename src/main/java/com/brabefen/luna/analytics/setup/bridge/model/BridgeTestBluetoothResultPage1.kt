/*
 * Defines the analytics events for the first bridge Bluetooth test result screen as a closed set
 * of Event subtypes. Each subtype passes a fixed id and name to the sealed constructor, and page
 * and customAttr come from its defaults. Callers supply only the value their marker interface
 * needs: a description, a duration or a button label.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * Because customAttr defaults to mutableMapOf(), each data class instance starts with its own
 * empty map that callers may fill.
 */
sealed class BridgeTestBluetoothResultPage1(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.BridgeTestBluetoothResultPage1,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    data class PageView(
        override var description: String?
    ) : BridgeTestBluetoothResultPage1(
        id = "200000346",
        name = "bridgeTestBluetoothResultPage1"
    ), Event.PageViewEvent
    data class PageDuration(
        override var duration: Double
    ) : BridgeTestBluetoothResultPage1(
        id = "200000347",
        name = "bridgeTestBluetoothResultPage1Duration"
    ), Event.DurationEvent
    data class ContinueClick(
        override var button: String?
    ) : BridgeTestBluetoothResultPage1(
        id = "200000348",
        name = "bridgeTestBluetoothResult1ContinueClick"
    ), Event.ClickEvent
    data class RetestSignalsClick(
        override var button: String?
    ) : BridgeTestBluetoothResultPage1(
        id = "200000349",
        name = "bridgeTestBluetoothResult1RetestClick"
    ), Event.ClickEvent
    /**
     * As a data object this is one shared instance, so button is always null and customAttr is the
     * same map on every use.
     */
    data object QuitClick : BridgeTestBluetoothResultPage1(
        id = "200000350",
        name = "bridgeTestBluetoothResult1QuitClick"
    ), Event.ClickEvent {
        override val button: String? = null
    }
}
