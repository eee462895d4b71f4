package com.brabefen.luna.analytics

/** Sends a screen's named events to the app's analytics. */
class LunaAnalyticsLogger : AnalyticsLogger {
    override fun logEvent(name: String) = logEvent(name, null)

    /** With the event's properties, when it has some. */
    fun logEvent(event: String, args: Map<String, String>?) {
        FireAnalytics.logEvent(event, args ?: emptyMap())
    }
}
