/*
 * Defines the keypad entry-code complete page's events: the view, the time on the page, and the
 * continue, help and quit taps. All default to DeviceSetupPages.CeresCompletePage, and their ids
 * run in order from 200000471 to 200000475.
 */
package com.brabefen.luna.analytics.setup.lock.entrycode

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * Events of the keypad's entry-code complete page; they follow the begin page's ids.
 */
sealed class CeresCompletePageEvents(
    override val id: String,
    override val name: String,
    override val page: DeviceSetupPages = DeviceSetupPages.CeresCompletePage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {

    /**
     * The description is passed in by the caller and may be null.
     */
    data class CompletePageView(override val description: String?) : CeresCompletePageEvents(
        id = "200000471", name = "ceresKeypadCodeCompletePage"
    ), Event.PageViewEvent

    data class CompletePageDuration(override val duration: Double) : CeresCompletePageEvents(
        id = "200000472", name = "ceresKeypadCodeCompletePageDuration"
    ), Event.DurationEvent

    /**
     * The continue and help clicks both carry the caller's button text, which may be null.
     */
    data class CompleteContinueClick(override val button: String?) : CeresCompletePageEvents(
        id = "200000473", name = "ceresKeypadCodeContinueClick2"
    ), Event.ClickEvent

    data class CompleteHelpClick(override val button: String?) : CeresCompletePageEvents(
        id = "200000474", name = "ceresKeypadCodeHelpClick"
    ), Event.ClickEvent

    /**
     * The only event with no payload, so it is a single instance that carries no button text.
     */
    data object CompleteQuitClick : CeresCompletePageEvents(
        id = "200000475", name = "ceresKeypadCodeCompleteQuitClick"
    )
}
