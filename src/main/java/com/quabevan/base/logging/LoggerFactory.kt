/*
 * Makes a Logger for a tag and threshold; BrabeFenLogging supplies both.
 */
package com.quabevan.base.logging

interface LoggerFactory {

    fun getLogger(tag: String, @LogLevel logLevel: Int): Logger

}
