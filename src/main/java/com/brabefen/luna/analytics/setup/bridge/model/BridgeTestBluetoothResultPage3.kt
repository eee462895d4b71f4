/*
 * Models the analytics events of one bridge setup result screen as a sealed hierarchy, so handlers
 * can match them exhaustively. Each subclass fixes its own id and name, inherits the shared page,
 * and takes its payload field from the Event subinterface it implements.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

sealed class BridgeTestBluetoothResultPage3(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.BridgeTestBluetoothResultPage3,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Event {

    /**
     * Equality and copy use only description, because id, name, page and customAttr are set
     * through the superclass constructor.
     */
    data class PageView(
        override var description: String?,
    ) : BridgeTestBluetoothResultPage3(
        id = "200000356",
        name = "bridgeTestBluetoothResultPage3",
    ), Event.PageViewEvent

    data class PageDuration(
        override var duration: Double,
    ) : BridgeTestBluetoothResultPage3(
        id = "200000357",
        name = "bridgeTestBluetoothResultPage3Duration",
    ), Event.DurationEvent

    data class ContinueClick(
        override var button: String?,
    ) : BridgeTestBluetoothResultPage3(
        id = "200000358",
        name = "bridgeTestBluetoothResult3ContinueClick",
    ), Event.ClickEvent

    data class RetestSignalsClick(
        override var button: String?,
    ) : BridgeTestBluetoothResultPage3(
        id = "200000359",
        name = "bridgeTestBluetoothResult3RetestClick",
    ), Event.ClickEvent

    /**
     * As a data object this has one instance, so its single customAttr map is shared by every use
     * of QuitClick.
     */
    data object QuitClick : BridgeTestBluetoothResultPage3(
        id = "200000360",
        name = "bridgeTestBluetoothResult3QuitClick",
    ), Event.ClickEvent {
        override val button: String? = null
    }

}
