/*
 * Mirrors the first result page's events for the second screen, tied to
 * DeviceSetupPages.BridgeTestBluetoothResultPage2 with ids 200000351 to 200000355. Each subtype
 * fixes its id and name in the sealed constructor and carries only the field its marker interface
 * requires.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

sealed class BridgeTestBluetoothResultPage2(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.BridgeTestBluetoothResultPage2,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    /**
     * Generated equals and hashCode cover only description, so two PageView events with equal
     * descriptions compare equal whatever their customAttr maps hold.
     */
    data class PageView(
        override var description: String?
    ) : BridgeTestBluetoothResultPage2(
        id = "200000351",
        name = "bridgeTestBluetoothResultPage2"
    ), Event.PageViewEvent
    data class PageDuration(
        override var duration: Double
    ) : BridgeTestBluetoothResultPage2(
        id = "200000352",
        name = "bridgeTestBluetoothResultPage2Duration"
    ), Event.DurationEvent
    data class ContinueClick(
        override var button: String?
    ) : BridgeTestBluetoothResultPage2(
        id = "200000353",
        name = "bridgeTestBluetoothResult2ContinueClick"
    ), Event.ClickEvent
    data class RetestSignalsClick(
        override var button: String?
    ) : BridgeTestBluetoothResultPage2(
        id = "200000354",
        name = "bridgeTestBluetoothResult2RetestClick"
    ), Event.ClickEvent
    /**
     * Being a single data object, this event keeps one customAttr map across every send, and its
     * button is fixed at null.
     */
    data object QuitClick : BridgeTestBluetoothResultPage2(
        id = "200000355",
        name = "bridgeTestBluetoothResult2QuitClick"
    ), Event.ClickEvent {
        override val button: String? = null
    }
}
