package com.brabefen.luna.analytics.setupMetrics

import com.brabefen.luna.analytics.MobileMetrics
import com.brabefen.luna.model.Lock
import com.brabefen.luna.scheduled.WorkRequestSubmitter

/** Reports to the metrics service whether a lock's calibration ended well, with the lock it was for. */
object LockCalibrationMetrics {

    @JvmStatic
    fun lockCalibrationStatus(lock: Lock, isCalibrationSuccess: Boolean) {
        WorkRequestSubmitter.submit(calibrationPayload("lockCalibration", lock, isCalibrationSuccess))
    }
}

internal fun calibrationPayload(event: String, lock: Lock, success: Boolean) = MobileMetrics().json().apply {
    addProperty("event", event)
    addProperty("outcome", if (success) "SUCCESS" else "FAILURE")
    lock.getID()?.let { addProperty("deviceId", it) }
    lock.serial?.let { addProperty("serialNumber", it) }
}
