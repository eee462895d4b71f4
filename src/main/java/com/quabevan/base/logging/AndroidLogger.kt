/*
 * Sends each message to android.util.Log under one fixed tag. BrabeFenLogging.enabled is read on
 * every call, so switching it affects loggers already handed out, while the threshold stays fixed
 * per instance.
 */
package com.quabevan.base.logging

import android.util.Log
import android.util.Log.DEBUG
import android.util.Log.ERROR
import android.util.Log.INFO
import android.util.Log.VERBOSE
import android.util.Log.WARN

/**
 * Writes only when BrabeFenLogging.enabled is true and the level is at or above logLevel; with
 * logLevel INFO, d() is dropped and w() is written.
 */
class AndroidLogger(protected val tag: String, @LogLevel protected val logLevel: Int) : Logger {

    /**
     * Priorities rise from VERBOSE (2) to ASSERT (7), so each check passes when the threshold is
     * at or below this method's priority.
     */
    override fun v(msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= VERBOSE) Log.v(tag, msg)
    }

    override fun d(msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= DEBUG) Log.d(tag, msg)
    }

    override fun i(msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= INFO) Log.i(tag, msg)
    }

    override fun w(msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= WARN) Log.w(tag, msg)
    }

    override fun e(msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= ERROR) Log.e(tag, msg)
    }

    override fun v(t: Throwable, msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= VERBOSE) Log.v(tag, msg, t)
    }

    override fun d(t: Throwable, msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= DEBUG) Log.d(tag, msg, t)
    }

    override fun i(t: Throwable, msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= INFO) Log.i(tag, msg, t)
    }

    override fun w(t: Throwable, msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= WARN) Log.w(tag, msg, t)
    }

    override fun e(t: Throwable, msg: String) {
        if (BrabeFenLogging.enabled && logLevel <= ERROR) Log.e(tag, msg, t)
    }

    /**
     * Passes the level straight to Log.println, so ASSERT keeps assert priority instead of mapping
     * to e(). The stack trace follows the message on a new line.
     */
    override fun log(@LogLevel level: Int, t: Throwable, msg: String) {
        if (BrabeFenLogging.enabled && level > 0 && level >= logLevel) {
            Log.println(level, tag, "$msg\n${Log.getStackTraceString(t)}")
        }
    }

    override fun log(@LogLevel level: Int, msg: String) {
        if (BrabeFenLogging.enabled && level > 0 && level >= logLevel) {
            Log.println(level, tag, msg)
        }
    }

    /**
     * Ignores enabled, so LoggerKt's lazy helpers still build messages while logging is off, and
     * the write call then drops them.
     */
    override fun isLoggable(@LogLevel level: Int) = level > 0 && level >= logLevel

}
