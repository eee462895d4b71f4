/*
 * Accepts device events one at a time through a single emit call.
 */
package com.quabevan.base.device.model

interface DeviceEventSink {
    fun emitDeviceEvent(event: DeviceEvent)
}
