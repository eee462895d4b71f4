/*
 * Exposes device events as a Flow; the optional device id defaults to null.
 */
package com.quabevan.base.device.model

import kotlinx.coroutines.flow.Flow

interface DeviceEventSource {
    fun observeDeviceEvents(deviceId: DeviceId? = null): Flow<DeviceEvent>
}
