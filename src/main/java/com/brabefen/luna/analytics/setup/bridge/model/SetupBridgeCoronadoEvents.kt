/*
 * Defines the analytics events for the Coronado bridge-installation setup page. The sealed base
 * class sets each event's page and its attribute map, and each subclass fixes its own id and name
 * while supplying the value its event kind needs.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Event.PageViewEvent
import com.brabefen.luna.analytics.common.Event.DurationEvent
import com.brabefen.luna.analytics.common.Event.ClickEvent
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * Each instance gets its own empty customAttr map because the default is evaluated at every
 * construction, so attributes added to one event never reach another.
 */
sealed class SetupBridgeCoronadoEvents(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.SetupBridgeCoronadoPage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
): Event {

    /**
     * Data-class equality and hashing use only description, not id, name or customAttr.
     */
    data class SetupBridgeCoronadoExposure(
        override val description: String?
    ) : PageViewEvent, SetupBridgeCoronadoEvents("200000278", "bridgeInstallationCoronadoPage")

    data class SetupBridgeCoronadoDuration(
        override val duration: Double
    ) : DurationEvent, SetupBridgeCoronadoEvents("200000279", "bridgeInstallationCoronadoPageDuration")

    /**
     * The three click events differ only in id and name, and button defaults to null when omitted.
     */
    data class SetupBridgeCoronadoBeginClick(
        override val button: String? = null
    ) : ClickEvent, SetupBridgeCoronadoEvents("200000280", "bridgeInstallationCoronadoBeginClick")

    data class SetupBridgeCoronadoGetHelpClick(
        override val button: String? = null
    ) : ClickEvent, SetupBridgeCoronadoEvents("200000281", "bridgeInstallationCoronadoGetHelpClick")

    data class SetupBridgeCoronadoQuitClick(
        override val button: String? = null
    ) : ClickEvent, SetupBridgeCoronadoEvents("200000282", "bridgeInstallationCoronadoQuitClick")
}
