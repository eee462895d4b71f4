/*
 * Builds a new AndroidLogger per call; BrabeFenLogging's default factory.
 */
package com.quabevan.base.logging

object AndroidLoggerFactory : LoggerFactory {

    override fun getLogger(tag: String, @LogLevel logLevel: Int): Logger = AndroidLogger(tag, logLevel)

}
