/*
 * Defines the analytics events for the bridge permission setup page as a sealed set of subclasses
 * that share one base. Each subclass passes a fixed id and name to the base, which fills in the
 * page and a custom-attribute map. Each subclass also implements exactly one Event subtype
 * (duration, page view or click) and supplies the field that subtype requires.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * The default customAttr is a new mutableMapOf() on each construction, so attributes put on one
 * event instance never appear on another.
 */
sealed class BridgePermissionPageEvent(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.BridgePermissionPage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    data class PageDuration(
        override var duration: Double
    ) : BridgePermissionPageEvent("200000320", "bridgePermissionPageDuration"),
        Event.DurationEvent

    data class PageView(
        override val description: String?
    ) : BridgePermissionPageEvent(
        "200000319",
        "bridgePermissionPage"
    ),
        Event.PageViewEvent

    data class ContinueClick(
        override var button: String?
    ) : BridgePermissionPageEvent(
        "200000321",
        "bridgePermissionContinueClick"
    ),
        Event.ClickEvent

    data class EnterManuallyClick(
        override var button: String?
    ) : BridgePermissionPageEvent(
        "200000322",
        "bridgePermissionEnterManuallyClick"
    ),
        Event.ClickEvent

    /**
     * BackClick and QuitClick carry no payload, so they are singletons with button fixed to null.
     */
    data object BackClick : BridgePermissionPageEvent("200000323", "bridgePermissionBackClick"),
        Event.ClickEvent {
        override val button: String? = null
    }

    data object QuitClick : BridgePermissionPageEvent("200000324", "bridgePermissionQuitClick"),
        Event.ClickEvent {
        override val button: String? = null
    }
}
