package com.brabefen.luna.analytics

/** Logs a screen's named events, with their optional properties, to the app's analytics. */
class LunaAnalyticsLogger {
    fun logEvent(event: String, args: Map<String, String>? = null) {
        FireAnalytics.logEvent(event, args ?: emptyMap())
    }
}
