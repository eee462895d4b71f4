package com.brabefen.luna.analytics.setup.lock.wifisetup

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages
import java.util.LinkedHashMap

/**
 * Every subtype reports SelectWifiModePage1 unless it passes another page. Each construction gets
 * its own insertion-ordered LinkedHashMap, so attributes come out in the order they were added.
 * The data objects are built only once, so BackClick and QuitClick each keep one map that is
 * shared by every report of that event. Ids and names are fixed per subtype.
 */
internal sealed class SelectWifiModePage1Events(
    override val id: String,
    override val name: String,
    override val page: DeviceSetupPages = DeviceSetupPages.SelectWifiModePage1,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = LinkedHashMap()
): Event {
    /*
    Select Wi-Fi mode page, Page View Event
     */
    data class SelectWifiModePage1View(
        override val description: String?
    ) : SelectWifiModePage1Events(id = "200000421", name = "selectWiFiModePage1"), Event.PageViewEvent

    /*
    Select Wi-Fi mode page, Page Duration Event
     */
    data class SelectWifiModePage1Duration(
        override val duration: Double
    ) : SelectWifiModePage1Events(id = "200000422", name = "selectWiFiModePage1Duration"), Event.DurationEvent

    /*
    Select Wi-Fi mode page, Built-in Click Event
     */
    data class SelectWifiModePage1BuiltinClick(
        override val button: String?
    ) : SelectWifiModePage1Events(id = "200000423", name = "selectWiFiModePage1BuiltinClick"), Event.ClickEvent

    /*
    Select Wi-Fi mode page, Existing Click Event
     */
    data class SelectWifiModePage1ExistingClick(
        override val button: String?
    ) : SelectWifiModePage1Events(id = "200000424", name = "selectWiFiModePage1ExistingClick"), Event.ClickEvent

    /*
    Select Wi-Fi mode page, New Click Event
     */
    data class SelectWifiModePage1NewClick(
        override val button: String?
    ) : SelectWifiModePage1Events(id = "200000425", name = "selectWiFiModePage1NewClick"), Event.ClickEvent

    /*
    Select Wi-Fi mode page, Back to the previous step click event
     */
    data object SelectWifiModePage1BackClick : SelectWifiModePage1Events(id = "200000426", name = "selectWiFiMode1BackClick")

    /*
    Select Wi-Fi mode page, Quit click event
     */
    data object SelectWifiModePage1QuitClick : SelectWifiModePage1Events(id = "200000427", name = "selectWiFiMode1QuitClick")
}
