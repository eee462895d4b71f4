package com.brabefen.luna.model.setupMetrics

import androidx.lifecycle.ViewModel
import com.brabefen.luna.analytics.MobileMetrics
import com.brabefen.luna.scheduled.WorkRequestSubmitter

/**
 * Follows the steps of a device setup for the metrics service: [setCurrentEvent] names the step under way,
 * [logNextSetupEvent] reports how it ended (with the time it took) and the next report counts from then.
 */
class SetupMetricsViewModel : ViewModel() {
    private var currentEvent: String? = null
    private var startedAt = System.currentTimeMillis()

    fun setCurrentEvent(event: String) {
        currentEvent = event
        startedAt = System.currentTimeMillis()
    }

    fun logNextSetupEvent(outcome: String) {
        val now = System.currentTimeMillis()
        WorkRequestSubmitter.submit(MobileMetrics().json().apply {
            addProperty("event", currentEvent ?: "Setup")
            addProperty("outcome", outcome)
            addProperty("elapsedMillis", now - startedAt)
        })
        startedAt = now
    }
}
