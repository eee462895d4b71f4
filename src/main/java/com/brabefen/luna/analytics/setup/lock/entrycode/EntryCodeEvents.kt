/*
 * Defines the analytics events for the keypad entry-code begin page. Each subtype fixes its event
 * id and name, while the sealed base supplies the page and a custom attribute map. The mixed-in
 * Event interfaces add a description, a duration or a clicked button.
 */
package com.brabefen.luna.analytics.setup.lock.entrycode

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

sealed class EntryCodeEvents(
    override val id: String,
    override val name: String,
    override val page: DeviceSetupPages = DeviceSetupPages.CeresBeginPage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {

    /**
     * Data class equality covers only description, not the inherited id, name or custom
     * attributes.
     */
    data class BeginPageView(override val description: String?) : EntryCodeEvents(
        id = "200000466", name = "ceresKeypadCodeBeginPage"
    ), Event.PageViewEvent

    data class BeginPageDuration(override val duration: Double) : EntryCodeEvents(
        id = "200000467", name = "ceresKeypadCodeBeginPageDuration"
    ), Event.DurationEvent

    data class BeginContinueClick(override val button: String?) : EntryCodeEvents(
        id = "200000468", name = "ceresKeypadCodeContinueClick1"
    ), Event.ClickEvent

    data class BeginSkipClick(override val button: String?) : EntryCodeEvents(
        id = "200000469", name = "ceresKeypadCodeSkipClick"
    ), Event.ClickEvent

    /**
     * A single shared instance, so every use of it reads and writes the same customAttr map.
     */
    data object BeginQuitClick : EntryCodeEvents(
        id = "200000470", name = "ceresKeypadCodeBeginQuitClick"
    )
}
