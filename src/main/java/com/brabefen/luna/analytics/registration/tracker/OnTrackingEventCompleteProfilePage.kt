package com.brabefen.luna.analytics.registration.tracker

import com.brabefen.luna.analytics.common.Event

/**
 * The tracking of a complete-profile page: its exposure event and the clicks on it.
 */
interface OnTrackingEventCompleteProfilePage {

    val pageEventExposure: Event

    fun onTrackingEvent(type: CompleteProfilePageEventType)
}
