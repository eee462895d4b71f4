package com.brabefen.luna.analytics.setupLockFlowMetrics

/** What the Bluetooth scan of the lock setup found. */
enum class KibanaBLEScanEventOutcome {
    CONFIGURED_LOCK_FOUND,
    NO_LOCK_FOUND
}
