package com.brabefen.luna.analytics.setupDevicesEvent.model

/**
 * One event of the setup flow: its id, the flags that tell the logger what to add (page start,
 * duration since the page started, the flow id) and the optional attributes sent with it.
 */
class EventTrackingModel(val eventId: EventId) {
    var status: Boolean? = null
    var startPage: Boolean = false
    var durationTracking: Boolean = false
    var flowIdTracking: Boolean = false
    var buttonName: String? = null
    var scenario: String? = null
    var deviceName: String? = null
    var serialNumber: String? = null
    var houseName: String? = null
    var guestList: String? = null
    var statusContent: String? = null
    var descriptionText: String? = null
}
