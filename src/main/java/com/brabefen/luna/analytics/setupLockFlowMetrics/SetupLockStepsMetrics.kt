/*
 * Builds one metrics payload per lock setup step, holding the step, how it ended and the lock, and
 * hands it to WorkRequestSubmitter.
 */
package com.brabefen.luna.analytics.setupLockFlowMetrics

import com.brabefen.luna.analytics.MobileMetrics
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.scheduled.WorkRequestSubmitter
import com.google.gson.JsonObject

/** Reports how each step of the lock setup ended, with the lock it was for, to the metrics service. */
object SetupLockStepsMetrics {

    fun setupLockStatus(step: LockSetupStepEventType, outcome: KibanaEventOutcome, input: CapabilitiesInput?) {
        WorkRequestSubmitter.submit(payload(step, outcome.name, input))
    }

    /**
     * Works like setupLockStatus, but the outcome is a scan result: for example, NO_LOCK_FOUND is
     * sent as "NO_LOCK_FOUND".
     */
    fun setupLockBLEScanStatus(step: LockSetupStepEventType, outcome: KibanaBLEScanEventOutcome, input: CapabilitiesInput?) {
        WorkRequestSubmitter.submit(payload(step, outcome.name, input))
    }

    private fun payload(step: LockSetupStepEventType, outcome: String, input: CapabilitiesInput?): JsonObject =
        MobileMetrics().json().apply {
            addProperty("event", step.name)
            addProperty("outcome", outcome)
            // When the input, the serial number or the device id is null, the key is left out
            // rather than sent as null.
            input?.serialNumber?.let { addProperty("serialNumber", it) }
            input?.deviceID?.let { addProperty("deviceId", it) }
        }
}
