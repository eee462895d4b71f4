package com.brabefen.luna.analytics.helper

import android.os.Bundle
import org.slf4j.LoggerFactory
import javax.inject.Inject
import javax.inject.Singleton

/** Without an analytics service, events and user properties go to the app's log. */
@Singleton
class StubAnalyticsHelper @Inject constructor() : AnalyticsHelper {

    private val logger = LoggerFactory.getLogger(StubAnalyticsHelper::class.java)

    override fun logEvent(name: String, params: Bundle) {
        logger.info("event {} {}", name, params.keySet().associateWith { params.getString(it) })
    }

    override fun setUserProperty(name: String, value: String) {
        logger.info("user property {}={}", name, value)
    }
}
