/*
 * Declares the calibration complete page of lock setup and its events. The page defaults to the
 * LockSetup scenario. Each event's page is typed as CalibrationPage, so these events can only
 * point at calibration pages. The events cover the page view, the time spent on the page, and its
 * continue and quit taps.
 */
package com.brabefen.luna.analytics.setup.lock.calibration

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.lock.LockSetupScenario

/** The calibration screens of lock setup. */
sealed class CalibrationPage(
    override val id: String,
    override val name: String,
    override val scenario: Scenario = LockSetupScenario.LockSetup,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Page {
    data object CompletePage : CalibrationPage("200140", "calibration_complete_page")
}

/** Events of the calibration screens. */
sealed class CalibrationPageEvent(
    override val id: String,
    override val name: String,
    override val page: CalibrationPage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {

    data class CompletePage(
        val instructionText: String?
    ) : CalibrationPageEvent("200001400", "calibrationCompletePage", CalibrationPage.CompletePage), Event.PageViewEvent {
        /**
         * Read on each access; a null instructionText gives a null description.
         */
        override val description: String? get() = instructionText
    }

    data class CompletePageDuration(
        override val duration: Double
    ) : CalibrationPageEvent("200001401", "calibrationCompletePageDuration", CalibrationPage.CompletePage), Event.DurationEvent

    /**
     * The button text comes from the caller and may be null.
     */
    data class CompletePageContinueClick(
        override val button: String?
    ) : CalibrationPageEvent("200001402", "calibrationCompletePageClickContinue", CalibrationPage.CompletePage), Event.ClickEvent

    /**
     * A data object without Event.ClickEvent, so unlike the continue click it carries no button
     * text.
     */
    data object CompletePageQuitClick :
        CalibrationPageEvent("200001403", "calibrationCompletePageClickQuit", CalibrationPage.CompletePage)
}
