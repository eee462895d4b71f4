/*
 * Mirrors the page-2 events for the third Wi-Fi setup begin page. Only the page default and the id
 * and name pairs differ, so a change to one file's structure usually needs the same change in the
 * other.
 */
package com.brabefen.luna.analytics.setup.lock.wifisetup

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

sealed class WifiSetupPage3Events(
    private val eventId: String,
    private val eventName: String,
    override val page: DeviceSetupPages = DeviceSetupPages.WifiSetupBeginPage3,
    private val customAttributes: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    override val id: String
        get() = eventId

    override val name: String
        get() = eventName

    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any>
        get() = customAttributes

    data object QuitClick : WifiSetupPage3Events("200000420", "WiFiSetupBeginQuitClick3"), Event.ClickEvent {
        override val button: String? = null
    }

    /**
     * Data class equality and hashCode use only button. Id, name, page and attributes are left
     * out, so two clicks with the same button compare equal even when their attribute maps differ.
     */
    data class BeginSetupClick(
        override val button: String?
    ) : WifiSetupPage3Events("200000418", "WiFiSetupBeginSetupClick3"),
        Event.ClickEvent

    data class SkipClick(
        override val button: String?
    ) : WifiSetupPage3Events("200000419", "WiFiSetupBeginSkipClick3"),
        Event.ClickEvent

    data class PageView(
        override val description: String?
    ) : WifiSetupPage3Events("200000416", "WiFiSetupBeginPage3"),
        Event.PageViewEvent

    data class PageDuration(
        override val duration: Double
    ) : WifiSetupPage3Events("200000417", "WiFiSetupBeginPage3Duration"),
        Event.DurationEvent
}
