package com.brabefen.luna.autounlock.kibana

import com.brabefen.luna.scheduled.WorkRequestSubmitter
import com.google.gson.JsonObject

/** Reports the steps of Auto-Unlock operations to the metrics service. */
object AutoUnlockKibanaMetrics {

    /** The payload of one [eventType] of the lock in [model]. */
    private fun payload(eventType: AutoUnlockEventType, model: AutoUnlockModel): JsonObject = JsonObject().apply {
        addProperty("event", eventType.name)
        model.lockId?.let { addProperty("lockId", it) }
        model.moduleSerialNumber?.let { addProperty("moduleSerialNumber", it) }
        model.sku?.let { addProperty("sku", it) }
        addProperty("battery", model.battery)
    }

    @JvmStatic
    fun autoUnlockMetrics(eventType: AutoUnlockEventType, model: AutoUnlockModel) {
        WorkRequestSubmitter.submit(payload(eventType, model))
    }
}
