/*
 * Holds the process-wide logging setup and hands out tagged loggers from it. init() stores the
 * factory, tag prefix, threshold and enabled switch once. getLogger() runs a default init() if
 * none has happened yet, so every later caller sees the same settings.
 */
package com.quabevan.base.logging

import android.util.Log
import android.util.Log.INFO

object BrabeFenLogging {

    @Volatile private var loggerFactory: LoggerFactory? = null
    private var tagPrefix: String? = null
    @LogLevel private var logLevel: Int = 0
    /**
     * Every AndroidLogger and Slf4jLogger write call reads this. It defaults to false, so a
     * default init yields silent loggers until it is turned on.
     */
    internal var enabled = false

    @JvmOverloads
    @JvmStatic
    internal fun init(@LogLevel logLevel: Int = INFO, loggerFactory: LoggerFactory = AndroidLoggerFactory,
                      tagPrefix: String = "quabevan.", enabled: Boolean = false) {
        synchronized(this) {
            if (BrabeFenLogging.loggerFactory == null) {
                BrabeFenLogging.loggerFactory = loggerFactory
                BrabeFenLogging.tagPrefix = tagPrefix
                BrabeFenLogging.logLevel = logLevel
                BrabeFenLogging.enabled = enabled
            } else {
                Log.i("quabevan.BrabeFenLogging", "BrabeFenLogging has already been initialized")
            }
        }
    }

    // Falls back to default initialization when no factory has been set up yet
    fun getLogger(tag: String, withTagPrefix: Boolean = true) = (loggerFactory ?:
    synchronized(this) {
        // This second null check inside the lock keeps two racing first callers from both running
        // the default init.
        loggerFactory ?: kotlin.run {
            Log.i("quabevan.BrabeFenLogging", "BrabeFenLogging has not been initialized prior to its first usage. " +
                    "Initializing it with defaults...")
            init()
            loggerFactory ?: throw IllegalStateException("loggerFactory is null")
        }
    }).getLogger(if (withTagPrefix) "$tagPrefix$tag" else tag, logLevel)
}
