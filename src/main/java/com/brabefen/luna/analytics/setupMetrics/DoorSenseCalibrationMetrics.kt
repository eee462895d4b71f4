package com.brabefen.luna.analytics.setupMetrics

import com.brabefen.luna.model.Lock
import com.brabefen.luna.scheduled.WorkRequestSubmitter

/** Reports to the metrics service whether the door sensor's calibration ended well, with its lock. */
object DoorSenseCalibrationMetrics {

    @JvmStatic
    fun doorSenseCalibrationStatus(lock: Lock, isCalibrationSuccess: Boolean) {
        WorkRequestSubmitter.submit(calibrationPayload("doorSenseCalibration", lock, isCalibrationSuccess))
    }
}
