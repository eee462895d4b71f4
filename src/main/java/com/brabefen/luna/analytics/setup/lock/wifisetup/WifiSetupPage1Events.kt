package com.brabefen.luna.analytics.setup.lock.wifisetup

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages
import java.util.LinkedHashMap

/**
 * All events here default to WifiSetupBeginPage1. Each data class instance gets a fresh
 * insertion-ordered attribute map. QuitClick is a single object, so its map is shared by every
 * report.
 */
internal sealed class WifiSetupPage1Events(
    override val id: String,
    override val name: String,
    override val page: DeviceSetupPages = DeviceSetupPages.WifiSetupBeginPage1,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = LinkedHashMap()
): Event {
    /*
    Wifi Setup Begin Page 1, Page View Event
     */
    data class PageView(
        override val description: String?
    ) : WifiSetupPage1Events(id ="200000406", name="WiFiSetupBeginPage1"), Event.PageViewEvent

    /*
    Wifi Setup Begin Page 1, Duration Event
     */
    data class PageDuration(
        override val duration: Double
    ) : WifiSetupPage1Events(id ="200000407", name="WiFiSetupBeginPage1Duration"), Event.DurationEvent

    /*
    Wifi Setup Begin Page 1, Begin Setup Click Event
     */
    data class BeginSetupClick(
        override val button: String?
    ) : WifiSetupPage1Events(id ="200000408", name="WiFiSetupBeginSetupClick1"), Event.ClickEvent

    /*
    Wifi Setup Begin Page 1, Skip Button Click Event
     */
    data class SkipClick(
        override val button: String?
    ) : WifiSetupPage1Events(id ="200000409", name="WiFiSetupBeginSkipClick1"), Event.ClickEvent

    /*
    Wifi Setup Begin Page 1, Quit Setup Click Event
     */
    data object QuitClick : WifiSetupPage1Events(id ="200000410", name="WiFiSetupBeginQuitClick1"), Event.ClickEvent {
        /**
         * A data object takes no constructor arguments, so the ClickEvent button label is always
         * null here.
         */
        override val button: String? = null
    }
}
