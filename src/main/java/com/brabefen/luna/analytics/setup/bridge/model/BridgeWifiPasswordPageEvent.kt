/*
 * Defines the analytics events for the bridge Wi-Fi password page as a sealed hierarchy
 * implementing Event. Each subclass passes a fixed id and name up to the base constructor. The
 * page defaults to the password page, and customAttr defaults to a new empty map.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Event.PageViewEvent
import com.brabefen.luna.analytics.common.Event.DurationEvent
import com.brabefen.luna.analytics.common.Event.ClickEvent
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

sealed class BridgeWifiPasswordPageEvent(
        private val eventId: String,
        private val eventName: String,
        override val page: Page = DeviceSetupPages.BridgeWifiPasswordPage,
        override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {

    /**
     * id and name only return the constructor values, so a subclass can set them only through its
     * super call.
     */
    override val id: String
        get() = eventId

    override val name: String
        get() = eventName

    /**
     * Data class equality and hashCode cover only description, not the inherited page or
     * customAttr.
     */
    data class PageView(
            override val description: String?
    ) : BridgeWifiPasswordPageEvent(
            "200000483",
            "bridgeWiFiPasswordPage"
    ), PageViewEvent

    data class PageDuration(
            override var duration: Double
    ) : BridgeWifiPasswordPageEvent(
            "200000325",
            "bridgeWiFiPasswordPageDuration"
    ), DurationEvent

    data class ContinueClick(
            override var button: String?
    ) : BridgeWifiPasswordPageEvent(
            "200000326",
            "bridgeWiFiPasswordContinueClick"
    ), ClickEvent

    data class WithoutPasswordClick(
            override var button: String?
    ) : BridgeWifiPasswordPageEvent(
            "200000327",
            "bridgeWiFiPasswordWithoutPswdClick"
    ), ClickEvent

    /**
     * As a data object this is one shared instance, so every use shares its customAttr map, and
     * button is always null.
     */
    data object BackClick : BridgeWifiPasswordPageEvent(
            "200000328",
            "bridgeWiFiPasswordBackClick"
    ), ClickEvent {
        override val button: String? = null
    }

    data object QuitClick : BridgeWifiPasswordPageEvent(
            "200000329",
            "bridgeWiFiPasswordQuitClick"
    ), ClickEvent {
        override val button: String? = null
    }
}
