package com.brabefen.luna.ui.setup.setupWifi

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.setup.bridge.model.BridgeWifiSelectPageEvent

/**
 * The network list page's analytics events. Views and clicks take a String and exit takes a
 * Double duration; back and quit are fixed events.
 */
enum class WifiListTrackingEvent(
    val pageViewEvent: (String) -> Event.PageViewEvent,
    val pageExitEvent: (Double) -> Event.DurationEvent,
    val continueClickEvent: (String) -> Event.ClickEvent,
    val enterManuallyClickEvent: (String) -> Event.ClickEvent,
    val backClickEvent: Event.ClickEvent,
    val quitClickEvent: Event.ClickEvent,
) {
    BridgeWifiListEvent(
        BridgeWifiSelectPageEvent::PageView, BridgeWifiSelectPageEvent::PageDuration,
        BridgeWifiSelectPageEvent::ContinueClick, BridgeWifiSelectPageEvent::EnterManuallyClick,
        BridgeWifiSelectPageEvent.BackClick, BridgeWifiSelectPageEvent.QuitClick,
    ),
}
