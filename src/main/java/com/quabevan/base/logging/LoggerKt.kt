/*
 * Adds lazy variants of the Logger methods. Each inline helper asks isLoggable() first and calls
 * the lambda only when that returns true, so message building is skipped below the threshold.
 * flag() swaps in NoopLogger when its argument is false.
 */
@file:JvmName("LoggerKt")

package com.quabevan.base.logging

import android.util.Log.DEBUG
import android.util.Log.ERROR
import android.util.Log.INFO
import android.util.Log.VERBOSE
import android.util.Log.WARN

@Suppress("NOTHING_TO_INLINE")
inline fun Logger.flag(enabled: Boolean) = if (enabled) this else NoopLogger

/**
 * With an AndroidLogger at INFO (4), isLoggable(VERBOSE = 2) is false, so the lambda never runs.
 */
inline fun Logger.v(msg: () -> String) {
    if (isLoggable(VERBOSE)) v(msg.invoke())
}

inline fun Logger.d(msg: () -> String) {
    if (isLoggable(DEBUG)) d(msg.invoke())
}

inline fun Logger.i(msg: () -> String) {
    if (isLoggable(INFO)) i(msg.invoke())
}

inline fun Logger.v(t: Throwable, msg: () -> String) {
    if (isLoggable(VERBOSE)) v(t, msg.invoke())
}

inline fun Logger.d(t: Throwable, msg: () -> String) {
    if (isLoggable(DEBUG)) d(t, msg.invoke())
}

inline fun Logger.i(t: Throwable, msg: () -> String) {
    if (isLoggable(INFO)) i(t, msg.invoke())
}

inline fun Logger.w(t: Throwable, msg: () -> String) {
    if (isLoggable(WARN)) w(t, msg.invoke())
}

inline fun Logger.e(t: Throwable, msg: () -> String) {
    if (isLoggable(ERROR)) e(t, msg.invoke())
}

inline fun Logger.log(@LogLevel level: Int, t: Throwable, msg: () -> String) {
    if (isLoggable(level)) log(level, t, msg.invoke())
}

inline fun Logger.log(@LogLevel level: Int, msg: () -> String) {
    if (isLoggable(level)) log(level, msg.invoke())
}
