/*
 * Defines the closed set of analytics events for two pages of the bridge installation flow. Each
 * subclass fixes a distinct id, a name and a page from DeviceSetupPages, and adds one value that
 * varies per occurrence. Page-view events carry a description, click events an optional button,
 * and duration events a Double. Because the class is sealed, a when over it can cover every case
 * without an else branch.
 */
package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * Each instance gets its own new customAttr map, because a default argument is evaluated on every
 * construction, so attributes added to one event never appear on another.
 */
sealed class SetupBridgeVenusEvents(override val id: String,
                                open override val name: String,
                                override val page: Page,
                                override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {

    /**
     * Data-class equals and hashCode use only the class and description; id, name and page sit in
     * the parent constructor, so they are not compared.
     */
    data class SetupBridgeVenusPageExposure1(
        override val description: String?
    ) : SetupBridgeVenusEvents(
        id = "200000293",
        name = "bridgeInstallationVenusPage1",
        page = DeviceSetupPages.SetupBridgeVenusPage1
    ),
        Event.PageViewEvent

    /**
     * Ids do not follow declaration order: Page1 events take 200000293 to 200000296, and Page2
     * events, including this click, take 200000297 to 200000301.
     */
    data class SetupBridgeVenusBeginStpClick(
        override val button: String? = null
    ) : SetupBridgeVenusEvents(
        id = "200000299",
        name = "bridgeInstallationVenusBeginStpClick",
        page = DeviceSetupPages.SetupBridgeVenusPage2
    ),
        Event.ClickEvent

    data class SetupBridgeVenusGetHelpClick(
        override val button: String? = null
    ) : SetupBridgeVenusEvents(
        id = "200000300",
        name = "bridgeInstallationVenusGetHelpClick",
        page = DeviceSetupPages.SetupBridgeVenusPage2
    ),
        Event.ClickEvent

    data class SetupBridgeVenusOkClick(
        override val button: String? = null
    ) : SetupBridgeVenusEvents(
        id = "200000295",
        name = "bridgeInstallationVenusOKClick",
        page = DeviceSetupPages.SetupBridgeVenusPage1
    ),
        Event.ClickEvent

    data class SetupBridgeVenusPageDuration1(
        override val duration: Double
    ) : SetupBridgeVenusEvents(
        id = "200000294",
        name = "bridgeInstallationVenusPage1Duration",
        page = DeviceSetupPages.SetupBridgeVenusPage1
    ),
        Event.DurationEvent

    /**
     * The suffix 1 or 2 in these names matches the page each event is bound to.
     */
    data class SetupBridgeVenusPageDuration2(
        override val duration: Double
    ) : SetupBridgeVenusEvents(
        id = "200000298",
        name = "bridgeInstallationVenusPage2Duration",
        page = DeviceSetupPages.SetupBridgeVenusPage2
    ),
        Event.DurationEvent

    data class SetupBridgeVenusPageQuitClick1(
        override val button: String? = null
    ) : SetupBridgeVenusEvents(
        id = "200000296",
        name = "bridgeInstallationVenusQuitClick1",
        page = DeviceSetupPages.SetupBridgeVenusPage1
    ),
        Event.ClickEvent

    data class SetupBridgeVenusPageQuitClick2(
        override val button: String? = null
    ) : SetupBridgeVenusEvents(
        id = "200000301",
        name = "bridgeInstallationVenusQuitClick2",
        page = DeviceSetupPages.SetupBridgeVenusPage2
    ),
        Event.ClickEvent

    /**
     * Declared last, yet its id 200000297 is the first in the Page2 range.
     */
    data class SetupBridgeVenusPageExposure2(
        override val description: String?
    ) : SetupBridgeVenusEvents(
        id = "200000297",
        name = "bridgeInstallationVenusPage2",
        page = DeviceSetupPages.SetupBridgeVenusPage2
    ),
        Event.PageViewEvent
}
