/*
 * Defines the logging contract: five level methods, each with and without a throwable, a level
 * test, and default log() methods that route an Android priority to the matching method.
 * NoopLogger and Slf4jLogger keep these defaults, and AndroidLogger replaces them.
 */
package com.quabevan.base.logging

import android.util.Log.ASSERT
import android.util.Log.DEBUG
import android.util.Log.ERROR
import android.util.Log.INFO
import android.util.Log.VERBOSE
import android.util.Log.WARN

interface Logger {

    fun v(msg: String)

    fun d(msg: String)

    fun i(msg: String)

    fun w(msg: String)

    fun e(msg: String)

    fun v(t: Throwable, msg: String)

    fun d(t: Throwable, msg: String)

    fun i(t: Throwable, msg: String)

    fun w(t: Throwable, msg: String)

    fun e(t: Throwable, msg: String)

    /**
     * Zero or negative levels are ignored and ASSERT goes to e(). Any other unlisted positive
     * level, such as 8, throws IllegalArgumentException.
     */
    fun log(@LogLevel level: Int, t: Throwable, msg: String) {
        if (level > 0) {
            when (level) {
                VERBOSE -> v(t, msg)
                DEBUG -> d(t, msg)
                INFO -> i(t, msg)
                WARN -> w(t, msg)
                ERROR -> e(t, msg)
                ASSERT -> e(t, msg)
                else -> throw IllegalArgumentException("Unsupported log level: $level")
            }
        }
    }

    fun log(@LogLevel level: Int, msg: String) {
        if (level > 0) {
            when (level) {
                VERBOSE -> v(msg)
                DEBUG -> d(msg)
                INFO -> i(msg)
                WARN -> w(msg)
                ERROR -> e(msg)
                ASSERT -> e(msg)
                else -> throw IllegalArgumentException("Unsupported log level: $level")
            }
        }
    }

    /**
     * Each implementation sets its own threshold here, and the LoggerKt helpers call this before
     * building a message.
     */
    fun isLoggable(@LogLevel level: Int): Boolean
}
