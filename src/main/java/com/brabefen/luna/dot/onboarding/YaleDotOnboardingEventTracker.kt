/*
 * Turns the tracking triggers of the Dot's first onboarding screen into setup analytics events,
 * all logged against the same begin-page model. Each trigger builds common event data for its
 * event id, marks what kind of event it is, and passes it to logSetupMetricAllDevices. A page view
 * starts the page and flow tracking, a page exit logs duration, and a button click logs the
 * button's name.
 */
package com.brabefen.luna.dot.onboarding

import com.brabefen.luna.analytics.setupDevicesEvent.SetupDevicesFlowAnalytic
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventButton
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventButtonPrimary
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventButtonSkip
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventTrigger
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageId
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageName
import com.brabefen.luna.analytics.setupDevicesEvent.model.SetupDevicesEventModel

/** Logs the events of the Dot's first onboarding screen under its begin page. */
object YaleDotOnboardingEventTracker {

    /**
     * Built once and reused for every event from this screen.
     */
    private val beginPage = SetupDevicesEventModel(PageId.YALE_DOT_BEGIN_PAGE, PageName.YALE_DOT_BEGIN_PAGE)

    /**
     * Only primary and skip buttons map to an event id. Any other button gives null, so its click
     * logs nothing.
     */
    private fun mapButtonToEventId(button: TrackingEventButton): EventId? = when (button) {
        is TrackingEventButtonPrimary -> EventId.YALE_DOT_BEGIN_ENABLE_CLICK
        is TrackingEventButtonSkip -> EventId.HOME_KIT_BEGIN_SKIP_CLICK
        else -> null
    }

    fun onTrackingEvent(trackingEvent: TrackingEventTrigger) {
        when (trackingEvent) {
            is TrackingEventTrigger.PageView ->
                SetupDevicesFlowAnalytic.generateCommonEventDataForDeviceSetup(EventId.YALE_DOT_BEGIN_PAGE).also {
                    // Only the page view sets the start-page and flow-id flags, and it also
                    // carries the trigger's description text.
                    it.startPage = true
                    it.flowIdTracking = true
                    it.descriptionText = trackingEvent.descriptionText
                    SetupDevicesFlowAnalytic.logSetupMetricAllDevices(beginPage, it)
                }
            is TrackingEventTrigger.PageExit ->
                SetupDevicesFlowAnalytic.generateCommonEventDataForDeviceSetup(EventId.YALE_DOT_BEGIN_PAGE_DURATION).also {
                    // A page exit logs only duration tracking under its own duration event id.
                    it.durationTracking = true
                    SetupDevicesFlowAnalytic.logSetupMetricAllDevices(beginPage, it)
                }
            is TrackingEventTrigger.ButtonClick ->
                mapButtonToEventId(trackingEvent.trackingEventButton)?.let { eventId ->
                    SetupDevicesFlowAnalytic.generateCommonEventDataForDeviceSetup(eventId).also {
                        // Click events are logged with the button's own name.
                        it.buttonName = trackingEvent.trackingEventButton.buttonName
                        SetupDevicesFlowAnalytic.logSetupMetricAllDevices(beginPage, it)
                    }
                }
        }
    }
}
