/*
 * Defines the closed set of analytics events for the bridge Wi-Fi selection page: a page view, a
 * duration, and four button clicks. Each subclass hands a fixed id and name to the sealed base,
 * which exposes them with the page and a custom attribute map, while its marker interface picks
 * the payload it carries.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

sealed class BridgeWifiSelectPageEvent(
    private val eventId: String,
    private val eventName: String,
    override val page: Page = DeviceSetupPages.BridgeWifiSelectPage,
    private val customAttributes: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    override val id: String
        get() = eventId
    override val name: String
        get() = eventName
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any>
        get() = customAttributes

    data class PageView(
        override val description: String?
    ) : BridgeWifiSelectPageEvent(
        eventId = "200000330",
        eventName = "bridgeWiFiSelectPage"
    ), Event.PageViewEvent

    /**
     * duration is mutable so it can be set after the event is created; data class equality and
     * hashing use only this field, not the id or the map.
     */
    data class PageDuration(
        override var duration: Double
    ) : BridgeWifiSelectPageEvent(
        eventId = "200000331",
        eventName = "bridgeWiFiSelectPageDuration"
    ), Event.DurationEvent

    data class ContinueClick(
        override var button: String?
    ) : BridgeWifiSelectPageEvent(
        eventId = "200000332",
        eventName = "bridgeWiFiSelectContinueClick"
    ), Event.ClickEvent

    data class EnterManuallyClick(
        override var button: String?
    ) : BridgeWifiSelectPageEvent(
        eventId = "200000333",
        eventName = "bridgeWiFiSelectEnterManuallyClick"
    ), Event.ClickEvent

    data object BackClick : BridgeWifiSelectPageEvent(
        eventId = "200000334",
        eventName = "bridgeWiFiSelectBackClick"
    ), Event.ClickEvent {
        override val button: String? = null
    }

    data object QuitClick : BridgeWifiSelectPageEvent(
        eventId = "200000335",
        eventName = "bridgeWiFiSelectQuitClick"
    ), Event.ClickEvent {
        override val button: String? = null
    }
}
