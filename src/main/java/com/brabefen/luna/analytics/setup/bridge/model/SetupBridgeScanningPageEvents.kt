/*
 * Defines the analytics events for the bridge setup scanning page. The sealed base supplies the
 * page and a fresh, empty attribute map, and each subclass fixes its id and name. Each subclass is
 * marked as either a duration event or a page-view event.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

sealed class SetupBridgeScanningPageEvents(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.SetupDeviceScanningPage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    /**
     * Each duration id is one above its exposure's id: 303 pairs with 302, and 310 pairs with 309.
     */
    data class SetupBridgeScanningForDeviceDuration(override val duration: Double) :
        SetupBridgeScanningPageEvents(
            id = "200000303",
            name = "bridgeScanForDeviceLoadingPgDuration"
        ), Event.DurationEvent

    data class SetupBridgeScanningForDeviceExposure(override val description: String? = null) :
        SetupBridgeScanningPageEvents(
            id = "200000302",
            name = "bridgeScanningForDeviceLoadingPage",
        ), Event.PageViewEvent

    /**
     * The connect-bridge events still report the scanning page, because no subclass overrides
     * page.
     */
    data class SetupBridgeLoadingConnectBridgeDuration(override val duration: Double) :
        SetupBridgeScanningPageEvents(
            id = "200000310",
            name = "bridgeCnctwithBridgeLdingPageDuration"
        ), Event.DurationEvent

    data class SetupBridgeLoadingConnectBridgeExposure(override val description: String? = null) :
        SetupBridgeScanningPageEvents(
            id = "200000309",
            name = "bridgeConnectwithBridgeLoadingPage",
        ), Event.PageViewEvent
}
