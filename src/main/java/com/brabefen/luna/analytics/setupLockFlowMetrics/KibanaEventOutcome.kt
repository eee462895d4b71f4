package com.brabefen.luna.analytics.setupLockFlowMetrics

/** How a step of the lock setup ended. */
enum class KibanaEventOutcome {
    SUCCESS,
    FAILED
}
