/*
 * Defines the analytics events for the second Wi-Fi setup begin page. Each subtype passes a fixed
 * id and name to the sealed base, which exposes them through Event along with the page and a
 * mutable attribute map. Callers build a subtype and hand it to whatever consumes Event.
 */
package com.brabefen.luna.analytics.setup.lock.wifisetup

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

sealed class WifiSetupPage2Events(
    private val eventId: String,
    private val eventName: String,
    override val page: DeviceSetupPages = DeviceSetupPages.WifiSetupBeginPage2,
    private val customAttributes: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    override val id: String
        get() = eventId

    override val name: String
        get() = eventName

    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any>
        get() = customAttributes

    /**
     * QuitClick is a singleton, so every use shares one attribute map, and attributes put on it
     * stay there for later uses.
     */
    data object QuitClick : WifiSetupPage2Events("200000415", "WiFiSetupBeginQuitClick2"), Event.ClickEvent {
        override val button: String? = null
    }

    data class BeginSetupClick(
        override val button: String?
    ) : WifiSetupPage2Events("200000413", "WiFiSetupBeginSetupClick2"),
        Event.ClickEvent

    data class SkipClick(
        override val button: String?
    ) : WifiSetupPage2Events("200000414", "WiFiSetupBeginSkipClick2"),
        Event.ClickEvent

    data class PageView(
        override val description: String?
    ) : WifiSetupPage2Events("200000411", "WiFiSetupBeginPage2"),
        Event.PageViewEvent

    data class PageDuration(
        override val duration: Double
    ) : WifiSetupPage2Events("200000412", "WiFiSetupBeginPage2Duration"),
        Event.DurationEvent
}
