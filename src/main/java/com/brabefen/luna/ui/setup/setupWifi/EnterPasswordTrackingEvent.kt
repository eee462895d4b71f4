/*
 * Ties the bridge Wi-Fi password page's analytics events to one enum constant, from which callers
 * build page, duration and click events.
 */
package com.brabefen.luna.ui.setup.setupWifi

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.setup.bridge.model.BridgeWifiPasswordPageEvent

enum class EnterPasswordTrackingEvent (
    val pageViewEvent: (String) -> Event.PageViewEvent ,
    val pageExitEvent: (Double) -> Event.DurationEvent,
    val continueClickEvent: (String) -> Event.ClickEvent,
    val withoutPasswordClickEvent: (String) -> Event.ClickEvent,
    val backClickEvent: Event.ClickEvent,
    val quitClickEvent: Event.ClickEvent
    ){
    /**
     * Constructor references turn a String or Double into events; back and quit clicks are fixed
     * objects.
     */
    BridgeEnterPasswordEvent(BridgeWifiPasswordPageEvent::PageView, BridgeWifiPasswordPageEvent::PageDuration, BridgeWifiPasswordPageEvent::ContinueClick,
        BridgeWifiPasswordPageEvent::WithoutPasswordClick,BridgeWifiPasswordPageEvent.BackClick, BridgeWifiPasswordPageEvent.QuitClick);
}
