package com.quabevan.base.device.communication

import com.quabevan.base.device.model.DeviceId

/**
 * Keeps one state manager per device, made on first use from the device's connection manager.
 */
class DeviceStateService internal constructor(
    private val deviceConnectionService: DeviceConnectionService
) {
    private val stateManagers = HashMap<DeviceId, DeviceStateManager>()

    fun getDeviceStateManager(deviceId: DeviceId): DeviceStateManager = synchronized(stateManagers) {
        stateManagers.getOrPut(deviceId) {
            DeviceStateManager(deviceConnectionService.getConnectionManager(deviceId))
        }
    }

    /** Null while nobody asked for the device's state yet. */
    fun getDeviceStateManagerOrNull(deviceId: DeviceId): DeviceStateManager? =
        synchronized(stateManagers) { stateManagers[deviceId] }
}
