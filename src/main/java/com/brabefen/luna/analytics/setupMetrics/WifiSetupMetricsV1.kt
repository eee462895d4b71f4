package com.brabefen.luna.analytics.setupMetrics

import com.brabefen.luna.analytics.MobileMetrics
import com.brabefen.luna.model.Lock
import com.brabefen.luna.scheduled.WorkRequestSubmitter

/** Reports to the metrics service how a lock's Wi-Fi setup ended, with the lock's last status and the time taken. */
object WifiSetupMetricsV1 {

    @JvmStatic
    fun wifiSetupCompleted(lock: Lock?, result: String, statusFromLock: String?, elapsedMillis: Long?) {
        WorkRequestSubmitter.submit(MobileMetrics().json().apply {
            addProperty("event", "WifiSetup")
            addProperty("outcome", result)
            statusFromLock?.let { addProperty("statusFromLock", it) }
            elapsedMillis?.let { addProperty("elapsedMillis", it) }
            lock?.getID()?.let { addProperty("deviceId", it) }
            lock?.serial?.let { addProperty("serialNumber", it) }
        })
    }
}
