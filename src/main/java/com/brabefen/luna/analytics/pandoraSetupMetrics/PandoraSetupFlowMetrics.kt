package com.brabefen.luna.analytics.pandoraSetupMetrics

import com.brabefen.luna.analytics.MobileMetrics
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.scheduled.WorkRequestSubmitter

/** Reports the steps of the keypad setup, with the device it was for, to the metrics service. */
object PandoraSetupFlowMetrics {

    fun pandoraSetupFlowMetrics(eventType: PandoraSetupEventType, input: CapabilitiesInput?) {
        WorkRequestSubmitter.submit(MobileMetrics().json().apply {
            addProperty("event", eventType.name)
            input?.serialNumber?.let { addProperty("serialNumber", it) }
            input?.hubEa?.let { addProperty("hubEa", it) }
            input?.deviceID?.let { addProperty("deviceId", it) }
        })
    }
}
