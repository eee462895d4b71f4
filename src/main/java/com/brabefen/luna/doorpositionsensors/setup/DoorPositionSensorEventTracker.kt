/*
 * Turns door position sensor setup triggers into analytics events and logs them. onTrackingEvent
 * branches on the trigger kind. Each branch builds common event data through
 * SetupDevicesFlowAnalytic.generateCommonEventDataForDeviceSetup, sets the flags for that kind,
 * and hands the data with the page model to logSetupMetricAllDevices. Button clicks first go
 * through mapButtonToEventId, and a click is logged only when its button maps to an id.
 */
package com.brabefen.luna.doorpositionsensors.setup

import com.brabefen.luna.analytics.setupDevicesEvent.SetupDevicesFlowAnalytic
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventButton
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventButtonComplete
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventButtonPrimary
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventButtonQuit
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventTrigger
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId
import com.brabefen.luna.analytics.setupDevicesEvent.model.SetupDevicesEventModel

internal object DoorPositionSensorEventTracker {

    /**
     * Only primary, quit and complete buttons have ids; any other button returns null, and
     * onTrackingEvent then logs nothing for the click.
     */
    fun mapButtonToEventId(
        button: TrackingEventButton
    ): EventId? = when (button) {
        is TrackingEventButtonPrimary -> EventId.DPS_BEGIN_BEGIN_SETUP_CLICK
        is TrackingEventButtonQuit -> EventId.DPS_BEGIN_QUIT_CLICK
        is TrackingEventButtonComplete -> EventId.DPS_COMPLETE_DONE_CLICK
        else -> null
    }

    fun onTrackingEvent(
        trackingEvent: TrackingEventTrigger,
        pageEvent: SetupDevicesEventModel,
        pageEventId: EventId
    ) {
        when (trackingEvent) {
            is TrackingEventTrigger.PageView -> {
                SetupDevicesFlowAnalytic.generateCommonEventDataForDeviceSetup(pageEventId)
                    .also {
                        // The flags are set in the first also, so they are already on the data
                        // when the second also logs it.
                        it.startPage = true
                        it.flowIdTracking = true
                        it.descriptionText = trackingEvent.descriptionText
                    }.also {
                        SetupDevicesFlowAnalytic.logSetupMetricAllDevices(pageEvent, it)
                    }
            }
            is TrackingEventTrigger.PageExit -> {
                // A page exit is logged under DPS_BEGIN_PAGE_DURATION whatever pageEventId was
                // passed; only page views use pageEventId.
                SetupDevicesFlowAnalytic.generateCommonEventDataForDeviceSetup(
                    EventId.DPS_BEGIN_PAGE_DURATION
                ).also {
                    it.durationTracking = true
                }.also {
                    SetupDevicesFlowAnalytic.logSetupMetricAllDevices(pageEvent, it)
                }
            }
            is TrackingEventTrigger.ButtonClick -> {
                // A null id ends the let, so no event data is built or logged for unmapped
                // buttons.
                mapButtonToEventId(trackingEvent.trackingEventButton)?.let { eventId ->
                    SetupDevicesFlowAnalytic.generateCommonEventDataForDeviceSetup(eventId).also {
                        it.buttonName = trackingEvent.trackingEventButton.buttonName
                    }.also {
                        SetupDevicesFlowAnalytic.logSetupMetricAllDevices(pageEvent, it)
                    }
                }
            }
        }
    }
}
