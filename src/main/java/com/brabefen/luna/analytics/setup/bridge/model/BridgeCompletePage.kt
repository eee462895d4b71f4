/*
 * Declares the view, duration and click analytics events for DeviceSetupPages.BridgeCompletePage,
 * each subclass fixing its own id and name.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * Subclasses pass only id and name, so page and a fresh customAttr map come from the defaults
 * here.
 */
abstract class BridgeCompletePage(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.BridgeCompletePage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {

    /**
     * description is a var, so it can be changed after the event is built.
     */
    data class PageView(override var description: String?) : BridgeCompletePage("200000378", "bridgeCompletePage"), Event.PageViewEvent
    data class PageDuration(override var duration: Double) : BridgeCompletePage("200000379", "bridgeCompletePageDuration"), Event.DurationEvent
    data class CompleteClick(override var button: String?) : BridgeCompletePage("200000380", "bridgeCompleteCompleteClick"), Event.ClickEvent
}
