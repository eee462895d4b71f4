package com.brabefen.luna.analytics

/** Sends a screen's named events to the app's analytics, with no properties. */
class LunaAnalyticsLogger : AnalyticsLogger {
    override fun logEvent(name: String) = BaseAnalytic.logAnalytic(name, emptyMap<String, String>())
}
