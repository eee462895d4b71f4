package com.brabefen.luna.analytics

/** Where a screen sends its named analytics events. */
interface AnalyticsLogger {
    fun logEvent(name: String)
}
