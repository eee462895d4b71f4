/*
 * Defines the analytics events for the Bluetooth test loading page during bridge setup. It follows
 * the same sealed pattern: each subclass supplies a fixed id and name, and the base provides the
 * page and a fresh attribute map.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

sealed class BridgeTestBluetoothLoadingPage(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.BridgeTestBluetoothLoadingPage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
): Event {

    /**
     * Unlike the permission page's PageView, description is a var here, so it can be reassigned
     * after the event is built.
     */
    data class PageView(override var description: String?) : BridgeTestBluetoothLoadingPage(
        id = "200000344",
        name = "bridgeTestBluetoothLoadingPage",
    ), Event.PageViewEvent

    data class PageDuration(
        override var duration: Double
    ) : BridgeTestBluetoothLoadingPage(
        id = "200000345",
        name = "bridgeTestBluetoothLoadingPageDuration"
    ), Event.DurationEvent
}
