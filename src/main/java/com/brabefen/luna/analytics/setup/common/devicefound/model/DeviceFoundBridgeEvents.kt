/*
 * Models the bridge device-found page's analytics: view, time spent, continue click and close.
 * Subtypes fix id and name in the sealed base and add the payload their Event subinterface needs.
 */
package com.brabefen.luna.analytics.setup.common.devicefound.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

sealed class DeviceFoundBridgeEvents (
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.DeviceFoundPageBridge,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    data class DeviceFoundPageExposure(
        override val description: String?
    ) : DeviceFoundBridgeEvents("200000270", "deviceFoundBridgePage"), Event.PageViewEvent

    data class DeviceFoundPageDuration(
        override val duration: Double
    ) : DeviceFoundBridgeEvents("200000271", "deviceFoundBridgePageDuration"), Event.DurationEvent

    data class DeviceFoundPageContinueClicked(
        override val button: String?
    ) : DeviceFoundBridgeEvents("200000272", "deviceFoundBridgeContinueClick"), Event.ClickEvent

    /**
     * This is a single instance, so every close event shares its one attribute map.
     */
    data object DeviceFoundPageCloseClicked : DeviceFoundBridgeEvents("200000273", "deviceFoundBridgeQuitClick"), Event.CloseEvent
}
