package com.brabefen.luna.analytics.common

/**
 * Sends one [event] to analytics.
 */
interface EventLogger {
    val event: Event
    fun logThis()
}
