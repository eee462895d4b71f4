/*
 * Holds three factory functions that build the page-view, page-exit duration and continue-click
 * analytics events, defaulting to the BridgeWifiCompletePageEvent constructors.
 */
package com.brabefen.luna.ui.setup.common.wifiProvisionV2

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.setup.bridge.model.BridgeWifiCompletePageEvent

/**
 * Any default can be replaced by another factory with the same signature, which makes different
 * event types get emitted.
 */
data class WifiConnectedTrackingEvent(
    val pageViewEvent: (String) -> Event.PageViewEvent = BridgeWifiCompletePageEvent::PageView,
    val pageExitEvent: (Double) -> Event.DurationEvent = BridgeWifiCompletePageEvent::PageDuration,
    val continueClickEvent: (String) -> Event.ClickEvent = BridgeWifiCompletePageEvent::ContinueClick
)
