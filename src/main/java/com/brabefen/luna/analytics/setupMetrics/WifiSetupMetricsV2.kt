package com.brabefen.luna.analytics.setupMetrics

import com.brabefen.luna.analytics.MobileMetrics
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.scheduled.WorkRequestSubmitter

/** Reports the steps of a device's Wi-Fi setup, with the bridge or lock set up, to the metrics service. */
object WifiSetupMetricsV2 {

    /** A step of the Wi-Fi setup that is reported. */
    enum class WifiSetupLog {
        Success,
    }

    @JvmStatic
    fun wifiSetupStepForVenus(wifiSetupLog: WifiSetupLog, bridge: Bridge) {
        submit(wifiSetupLog, "bridge", bridge.id, bridge.serial)
    }

    @JvmStatic
    fun wifiSetupStepForLock(wifiSetupLog: WifiSetupLog, lock: Lock) {
        submit(wifiSetupLog, "lock", lock.id, lock.serial)
    }

    private fun submit(wifiSetupLog: WifiSetupLog, deviceType: String, deviceId: String?, serialNumber: String?) {
        WorkRequestSubmitter.submit(MobileMetrics().json().apply {
            addProperty("event", "WifiSetupV2")
            addProperty("step", wifiSetupLog.name)
            addProperty("deviceType", deviceType)
            deviceId?.let { addProperty("deviceId", it) }
            serialNumber?.let { addProperty("serialNumber", it) }
        })
    }
}
