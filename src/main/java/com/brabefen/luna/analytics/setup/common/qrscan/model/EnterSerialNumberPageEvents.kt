/*
 * Defines the analytics events for the enter-serial-number page as one closed set of types. Each
 * subclass fixes its own id string and event name, and takes only the value its event interface
 * asks for. The page and the attribute map come from the base defaults.
 */
package com.brabefen.luna.analytics.setup.common.qrscan.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * Subclasses pass only id and name, so every event here reports
 * DeviceSetupPages.EnterSerialNumberPage. Each instance gets a new empty customAttr map because
 * the default is evaluated on each construction.
 */
sealed class EnterSerialNumberPageEvents(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.EnterSerialNumberPage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    /**
     * Data class equality compares only description, not the inherited id or name.
     */
    data class EnterSerialNumberPageExposure(
        override val description: String? = null,
    ) : EnterSerialNumberPageEvents(
        "200000105",
        "enterSerialNumberPage"
    ), Event.PageViewEvent

    data class EnterSerialNumberPageDuration(
        override val duration: Double
    ) : EnterSerialNumberPageEvents(
        "200000106",
        "enterSerialNumberPageDuration"
    ), Event.DurationEvent

    data class EnterSerialNumberPageContinueClick(
        override val button: String?,
    ) : EnterSerialNumberPageEvents(
        "200000107",
        "enterSerialNumberContinueClick"
    ), Event.ClickEvent

    data class EnterSerialNumberPageUseProductSelectorClick(
        override val button: String?,
    ) : EnterSerialNumberPageEvents(
        "200000108",
        "enterSerialNumberUseProductSelectorClick"
    ), Event.ClickEvent

    data class EnterSerialNumberPageHelpMeFindSNClick(
        override val button: String?,
    ) : EnterSerialNumberPageEvents(
        "200000109",
        "enterSerialNumberHelpMeFindSNClick"
    ), Event.ClickEvent

    /**
     * Unlike the three click events above, this one defaults button to null, so callers may
     * construct it with no arguments.
     */
    data class EnterSerialNumberPageQuitClick(
        override val button: String? = null,
    ) : EnterSerialNumberPageEvents(
        "200000110",
        "enterSerialNumberQuitClick"
    ), Event.ClickEvent

    /**
     * Like quit, button defaults to null.
     */
    data class EnterSerialNumberPageBackClick(
        override val button: String? = null,
    ) : EnterSerialNumberPageEvents(
        "200000111",
        "enterSerialNumberBackClick"
    ), Event.ClickEvent
}
