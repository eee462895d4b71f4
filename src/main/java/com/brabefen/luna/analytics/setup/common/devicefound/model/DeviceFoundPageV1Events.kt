/*
 * Defines the analytics events for version one of the device-found page as a sealed family on
 * DeviceSetupPages.DeviceFoundPageV1. Each subclass fixes its id and name, gets its own empty
 * attribute map, and implements one Event category that supplies its payload.
 */
package com.brabefen.luna.analytics.setup.common.devicefound.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * DeviceFound page v1 events
 */
sealed class DeviceFoundPageV1Events(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.DeviceFoundPageV1,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Event {

    data class DeviceFoundPageExposure(
        override val description: String?,
    ) : DeviceFoundPageV1Events(id = "100000054", name = "deviceFoundPage"), Event.PageViewEvent
    data class DeviceFoundPageDuration(override val duration: Double) : DeviceFoundPageV1Events(id = "100000055", name = "deviceFoundPageDuration"), Event.DurationEvent
    /**
     * The id 100000057 comes after the close event's 100000056, so ids do not follow declaration
     * order.
     */
    data class DeviceFoundPageContinueClicked(
        override val button: String?,
    ) : DeviceFoundPageV1Events(id = "100000057", name = "deviceFoundPageClickContinue"), Event.ClickEvent
    /**
     * This singleton's customAttr map is shared by every send of this event.
     */
    data object DeviceFoundPageCloseClicked : DeviceFoundPageV1Events(id = "100000056", name = "deviceFoundPageClickClose"), Event.CloseEvent
}
