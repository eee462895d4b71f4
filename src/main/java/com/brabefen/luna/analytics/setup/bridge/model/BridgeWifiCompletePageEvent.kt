package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Event.PageViewEvent
import com.brabefen.luna.analytics.common.Event.DurationEvent
import com.brabefen.luna.analytics.common.Event.ClickEvent
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * Each subclass fixes its own id and name. Page defaults to the Wi-Fi complete page, and
 * customAttr to a new empty map per instance, typed as MutableMap as Event requires.
 */
sealed class BridgeWifiCompletePageEvent(
        private val eventId: String,
        private val eventName: String,
        override val page: Page = DeviceSetupPages.BridgeWifiCompletePage,
        override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {

    override val id: String
        get() = eventId

    override val name: String
        get() = eventName

    data class PageView(
            override val description: String?
    ) : BridgeWifiCompletePageEvent(
            "200000336", "bridgeWiFiCompletePage"
    ), PageViewEvent

    /**
     * duration is a var, so it can be set after the event is built.
     */
    data class PageDuration(
            override var duration: Double
    ) : BridgeWifiCompletePageEvent(
            "200000337","bridgeWiFiCompletePageDuration"
    ), DurationEvent

    data class ContinueClick(
            override var button: String?
    ) : BridgeWifiCompletePageEvent(
            "200000338", "bridgeWiFiCompleteContinueClick"
    ), ClickEvent
}
