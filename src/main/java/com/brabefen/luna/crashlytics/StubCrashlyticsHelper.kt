package com.brabefen.luna.crashlytics

import org.slf4j.LoggerFactory
import javax.inject.Inject

/** Without a crash-reporting service, reports go to the app's log. */
class StubCrashlyticsHelper @Inject constructor() : CrashlyticsHelper {

    private val logger = LoggerFactory.getLogger(StubCrashlyticsHelper::class.java)

    override fun recordException(throwable: Throwable) {
        logger.warn("Recorded exception", throwable)
    }

    override fun log(message: String) {
        logger.info(message)
    }
}
