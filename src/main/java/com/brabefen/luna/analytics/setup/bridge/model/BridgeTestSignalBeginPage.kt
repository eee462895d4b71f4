/*
 * Groups the analytics events for the bridge signal-test start screen under a sealed parent that
 * holds the page and an attribute map. Each view, duration or button-tap subclass fixes its own id
 * and name.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * customAttr defaults to a new map for each constructed instance, so attributes put on one
 * data-class event do not appear on another.
 */
sealed class BridgeTestSignalBeginPage(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.BridgeTestSignalBeginPage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Event {

    data class PageView(
        override var description: String?,
    ) : BridgeTestSignalBeginPage(
        id = "200000339",
        name = "bridgeTestSignalBeginPage",
    ), Event.PageViewEvent

    data class PageDuration(
        override var duration: Double,
    ) : BridgeTestSignalBeginPage(
        id = "200000340",
        name = "bridgeTestSignalBeginPageDuration",
    ), Event.DurationEvent

    /**
     * Only button takes part in equals, hashCode and copy.
     */
    data class TestSignalsClick(
        override var button: String?,
    ) : BridgeTestSignalBeginPage(
        id = "200000341",
        name = "bridgeTestSignalBeginTestSignalsClick",
    ), Event.ClickEvent

    data class SkipClick(
        override var button: String?,
    ) : BridgeTestSignalBeginPage(
        id = "200000342",
        name = "bridgeTestSignalBeginSkipClick",
    ), Event.ClickEvent

    data object QuitClick : BridgeTestSignalBeginPage(
        id = "200000343",
        name = "bridgeTestSignalBeginQuitClick",
    ), Event.ClickEvent {
        /**
         * An object takes no constructor argument, so the label is fixed at null, and its one
         * customAttr map is shared by every use.
         */
        override val button: String? = null
    }

}
