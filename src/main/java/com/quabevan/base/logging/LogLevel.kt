package com.quabevan.base.logging

import android.util.Log
import androidx.annotation.IntDef

/**
 * Log level based on Android SDK
 */

@IntDef(flag = false, value = [Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT])
@Retention(AnnotationRetention.SOURCE)
annotation class LogLevel
