package com.brabefen.luna.analytics.setupDevicesEvent

import com.brabefen.luna.analytics.BaseAnalytic
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventTrackingModel
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageTracking
import com.brabefen.luna.analytics.setupDevicesEvent.model.SetupDevicesEventModel
import java.util.UUID

/**
 * The device-setup flow's events: each is logged with its page, its id and the attributes its
 * [EventTrackingModel] carries. A page start records the page and its start time, so a later
 * duration event reports the seconds spent on it; the flow id ties the events of one setup
 * together until the device info is cleared.
 */
object SetupDevicesFlowAnalytic : BaseAnalytic() {

    const val EVENT_NAME = "setupDevicesFlow"

    @JvmStatic
    var deviceInfo: LogLockDeviceInfo? = null
        private set

    private var currentTrackingPage: PageTracking? = null
    private var pageStartedAt: Long = System.currentTimeMillis()
    private var flowId: String = UUID.randomUUID().toString()

    @JvmStatic
    fun getCurrentTrackingPage(): PageTracking? = currentTrackingPage

    @JvmStatic
    fun logSetDeviceInfo(logLockDeviceInfo: LogLockDeviceInfo) {
        deviceInfo = logLockDeviceInfo
    }

    /** Ends the flow: the device is forgotten and the next flow gets a new id. */
    @JvmStatic
    fun logClearDeviceInfo() {
        deviceInfo = null
        flowId = UUID.randomUUID().toString()
    }

    @JvmStatic
    fun generateEventDataPageStart(eventId: EventId): EventTrackingModel =
        generateCommonEventDataForDeviceSetup(eventId).also { it.startPage = true }

    @JvmStatic
    @JvmOverloads
    fun generateEventButtonClicked(eventId: EventId, buttonName: String? = null): EventTrackingModel =
        generateCommonEventDataForDeviceSetup(eventId).also { it.buttonName = buttonName }

    /** An event of the flow, with the device being set up and the flow id. */
    @JvmStatic
    fun generateCommonEventDataForDeviceSetup(eventId: EventId): EventTrackingModel =
        EventTrackingModel(eventId).also {
            it.flowIdTracking = true
            it.serialNumber = deviceInfo?.serialNumber
            it.deviceName = deviceInfo?.deviceName
        }

    @JvmStatic
    fun logEventPageStart(eventParam: PageTracking, eventID: EventId) =
        logEventPageStart(eventParam, generateEventDataPageStart(eventID))

    @JvmStatic
    fun logEventPageStart(eventParam: PageTracking, eventTrackingModel: EventTrackingModel) {
        currentTrackingPage = eventParam
        logSetupMetric(eventParam.value, eventTrackingModel.also { it.startPage = true })
    }

    /** Logs the time spent on the page; the flow then has no current page. */
    @JvmStatic
    fun logEventPageDuration(eventParam: PageTracking, eventID: EventId) {
        logEventPageDurationKeepCurrentPage(eventParam, eventID)
        currentTrackingPage = null
    }

    @JvmStatic
    fun logEventPageDurationKeepCurrentPage(eventParam: PageTracking, eventID: EventId) {
        logSetupMetric(eventParam.value, generateCommonEventDataForDeviceSetup(eventID).also { it.durationTracking = true })
    }

    @JvmStatic
    fun logEventButtonClicked(eventParam: PageTracking, eventID: EventId, buttonName: String?) =
        logEventButtonClicked(eventParam, generateEventButtonClicked(eventID, buttonName))

    @JvmStatic
    fun logEventButtonClicked(eventParam: PageTracking, eventTrackingModel: EventTrackingModel) {
        logSetupMetric(eventParam.value, eventTrackingModel)
    }

    /** A setup-page event of any device's flow, with the device info the event itself holds. */
    @JvmStatic
    fun logSetupMetricAllDevices(setupDevicesEventModel: SetupDevicesEventModel, eventTrackingModel: EventTrackingModel) {
        logSetupMetric(setupDevicesEventModel, eventTrackingModel)
    }

    @JvmStatic
    fun logSetupMetric(setupDevicesEventModel: SetupDevicesEventModel, eventTrackingModel: EventTrackingModel) {
        logAnalyticForAny(EVENT_NAME, attributes(setupDevicesEventModel, eventTrackingModel))
    }

    /** The attributes sent for an event; a page start restarts the page's clock. */
    internal fun attributes(page: SetupDevicesEventModel, event: EventTrackingModel): Map<String, Any?> {
        val now = System.currentTimeMillis()
        val attributes = linkedMapOf<String, Any?>(
            "page_id" to page.pageId.value,
            "page_name" to page.pageName.value,
            "event_id" to event.eventId.value,
        )
        if (event.startPage) pageStartedAt = now
        if (event.durationTracking) attributes["duration"] = (now - pageStartedAt) / 1000.0
        if (event.flowIdTracking) attributes["flow_id"] = flowId
        listOf(
            "status" to event.status, "x_ui_event" to event.buttonName, "scenario" to event.scenario,
            "device_name" to event.deviceName, "serial_number" to event.serialNumber,
            "house_name" to event.houseName, "guest_list" to event.guestList,
            "status_content" to event.statusContent, "description_text" to event.descriptionText,
        ).forEach { (key, value) -> if (value != null) attributes[key] = value }
        return attributes
    }
}
