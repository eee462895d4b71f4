/*
 * Selects the analytics events for one of two installation guide pages, so shared guide code can
 * log views, durations, clicks and quits by picking a constant.
 */
package com.brabefen.luna.ui.setup.reskin.installation

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.setup.lock.installationInstruction.DoorSenseGuidePageEvent
import com.brabefen.luna.analytics.setup.lock.installationInstruction.InstallationGuidePageEvent

/**
 * Four fields build an event from its argument, a String or a Double duration; quit takes no
 * argument, so it is one shared value.
 */
enum class InstallationInstructionTrackingEvent(
    val pageViewEvent: (String) -> Event.PageViewEvent,
    val pageExitEvent: (Double) -> Event.DurationEvent,
    val viewClickEvent: (String) -> Event.ClickEvent,
    val skipClickEvent: (String) -> Event.ClickEvent,
    val quitClickEvent: Event.ClickEvent,
) {
    InstallationGuideEvent(
        InstallationGuidePageEvent::PageView,
        InstallationGuidePageEvent::PageDuration,
        InstallationGuidePageEvent::ViewClick,
        InstallationGuidePageEvent::SkipClick,
        InstallationGuidePageEvent.QuitClick,
    ),
    DoorSenseGuideEvent(
        DoorSenseGuidePageEvent::PageView,
        DoorSenseGuidePageEvent::PageDuration,
        DoorSenseGuidePageEvent::ViewClick,
        DoorSenseGuidePageEvent::SkipClick,
        DoorSenseGuidePageEvent.QuitClick,
    )
}
