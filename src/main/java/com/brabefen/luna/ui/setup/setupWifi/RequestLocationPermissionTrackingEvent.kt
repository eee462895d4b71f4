package com.brabefen.luna.ui.setup.setupWifi

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.setup.bridge.model.BridgePermissionPageEvent
import com.brabefen.luna.analytics.setup.lock.wifisetup.BuiltinWifiPermissionPageEvents

/**
 * The location permission page's analytics events, for a bridge's or a lock's built-in Wi-Fi setup.
 * Views and clicks take a String and exit takes a Double duration; back and quit are fixed events.
 */
enum class RequestLocationPermissionTrackingEvent(
    val pageViewEvent: (String) -> Event.PageViewEvent,
    val pageExitEvent: (Double) -> Event.DurationEvent,
    val continueClickEvent: (String) -> Event.ClickEvent,
    val enterManuallyClickEvent: (String) -> Event.ClickEvent,
    val backClickEvent: Event.ClickEvent,
    val quitClickEvent: Event.ClickEvent,
) {
    BridgePermissionEvent(
        BridgePermissionPageEvent::PageView, BridgePermissionPageEvent::PageDuration,
        BridgePermissionPageEvent::ContinueClick, BridgePermissionPageEvent::EnterManuallyClick,
        BridgePermissionPageEvent.BackClick, BridgePermissionPageEvent.QuitClick,
    ),
    BuiltinPermissionEvent(
        BuiltinWifiPermissionPageEvents::PageView, BuiltinWifiPermissionPageEvents::PageDuration,
        BuiltinWifiPermissionPageEvents::ContinueClick, BuiltinWifiPermissionPageEvents::ManuallyClick,
        BuiltinWifiPermissionPageEvents.BackClick, BuiltinWifiPermissionPageEvents.QuitClick,
    ),
}
