package com.brabefen.luna.analytics.setupDeviceFlow

import com.brabefen.luna.analytics.MobileMetrics
import com.brabefen.luna.analytics.setupDeviceFlow.model.SetupDeviceFlowAttributeValue
import com.brabefen.luna.analytics.setupDeviceFlow.model.SetupDeviceFlowEvent
import com.brabefen.luna.scheduled.WorkRequestSubmitter
import com.google.gson.JsonObject

/**
 * Times one device setup, from the start of the serial-number scan until the device is registered,
 * and reports it to the metrics service with how the device was picked and which setup it was.
 */
object SetupDeviceFlowAnalytic {
    private var startMillis: Long? = null
    private var setupWay: SetupDeviceFlowAttributeValue? = null
    private var event: SetupDeviceFlowEvent? = null

    fun startAnalytic() {
        startMillis = System.currentTimeMillis()
        setupWay = null
        event = null
    }

    fun setSetupWay(way: SetupDeviceFlowAttributeValue) {
        setupWay = way
    }

    fun setEvent(setupEvent: SetupDeviceFlowEvent) {
        event = setupEvent
    }

    /** Reports once per started setup; without a start or a setup event there is nothing to time. */
    fun logSetupMetric(serialNumber: String?) {
        val start = startMillis ?: return
        val setupEvent = event ?: return
        WorkRequestSubmitter.submit(MobileMetrics().json().apply {
            addProperty("event", setupEvent.name)
            addProperty("durationMillis", System.currentTimeMillis() - start)
            setupWay?.let { addProperty("setupWay", it.name) }
            serialNumber?.let { addProperty("serialNumber", it) }
        })
        startMillis = null
    }
}
