/*
 * Adapts Logger calls onto an SLF4J logger, mapping each Android priority to an SLF4J method and
 * filtering by the threshold given at construction. isLoggable() also asks the backend's per-level
 * flags, so the lazy helpers skip messages SLF4J would discard anyway.
 */
package com.quabevan.base.logging

import android.util.Log.ASSERT
import android.util.Log.DEBUG
import android.util.Log.ERROR
import android.util.Log.INFO
import android.util.Log.VERBOSE
import android.util.Log.WARN

/**
 * VERBOSE maps to trace, and log comes from Logger, so ASSERT is written as error. Output also
 * needs BrabeFenLogging.enabled and passes the SLF4J backend's own filtering.
 */
class Slf4jLogger(protected val logger: org.slf4j.Logger, @LogLevel protected val logLevel: Int) : Logger {

    /**
     * As in AndroidLogger, a write passes when logLevel is at or below this method's priority.
     */
    override fun v(msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= VERBOSE) logger.trace(msg)
    }

    override fun d(msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= DEBUG) logger.debug(msg)
    }

    override fun i(msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= INFO) logger.info(msg)
    }

    override fun w(msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= WARN) logger.warn(msg)
    }

    override fun e(msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= ERROR) logger.error(msg)
    }

    override fun v(t: Throwable, msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= VERBOSE) logger.trace(msg, t)
    }

    override fun d(t: Throwable, msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= DEBUG) logger.debug(msg, t)
    }

    override fun i(t: Throwable, msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= INFO) logger.info(msg, t)
    }

    override fun w(t: Throwable, msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= WARN) logger.warn(msg, t)
    }

    override fun e(t: Throwable, msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= ERROR) logger.error(msg, t)
    }

    /**
     * Non-positive or below-threshold levels return false before the backend is asked. For
     * example, with logLevel DEBUG (3), INFO (4) passes and the result is logger.isInfoEnabled. An
     * unlisted positive level such as 8 throws, and enabled is not consulted.
     */
    override fun isLoggable(@LogLevel level: Int) = if (level <= 0 || level < logLevel) false
    else when (level) {
        VERBOSE -> logger.isTraceEnabled
        DEBUG -> logger.isDebugEnabled
        INFO -> logger.isInfoEnabled
        WARN -> logger.isWarnEnabled
        ERROR -> logger.isErrorEnabled
        ASSERT -> logger.isErrorEnabled
        else -> throw IllegalArgumentException("Unsupported log level: $level")
    }
}
