/*
 * Resolves an event's log level: its own nonzero override first, then VERBOSE when device-event
 * tracing is on in sdkConfig, otherwise zero.
 */
@file:JvmName("DeviceEventKt")

package com.quabevan.base.device.model

import android.util.Log
import com.quabevan.sdkConfig

val DeviceEvent.logLevel: Int
    get() = (this as? AbstractDeviceEvent)?.logLevel?.takeUnless { it == 0 }
        ?: if (sdkConfig.traceDeviceEvents) Log.VERBOSE else 0
