package com.brabefen.luna.analytics.setupMetrics

import com.brabefen.luna.analytics.MobileMetrics
import com.brabefen.luna.model.Lock
import com.brabefen.luna.scheduled.WorkRequestSubmitter

/** Reports how a Unity module's registration ended, with the lock and the first failed step, to the metrics service. */
object UnityModuleRegistrationMetrics {

    @JvmStatic
    fun unityModuleRegistrationStatus(lock: Lock?, status: String, failureStep: UnityLockRegistrationStatus) {
        WorkRequestSubmitter.submit(MobileMetrics().json().apply {
            addProperty("event", "UnityModuleRegistration")
            addProperty("outcome", status)
            addProperty("failureStep", failureStep.name)
            lock?.serial?.let { addProperty("serialNumber", it) }
            lock?.id?.let { addProperty("deviceId", it) }
        })
    }
}
