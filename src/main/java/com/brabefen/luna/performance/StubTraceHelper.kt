package com.brabefen.luna.performance

import android.os.SystemClock
import org.slf4j.LoggerFactory

/** A trace with no performance backend behind it: it logs how long the work took. */
class StubTraceHelper(val name: String) : TraceHelper {
    private var startedAt = 0L

    override fun start() {
        startedAt = SystemClock.elapsedRealtime()
    }

    override fun stop() {
        logger.debug("Trace {} took {} ms", name, SystemClock.elapsedRealtime() - startedAt)
    }

    private companion object {
        val logger = LoggerFactory.getLogger(StubTraceHelper::class.java)
    }
}
