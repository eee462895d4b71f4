package com.quabevan.base.device.communication

import com.quabevan.base.device.communication.connection.DeviceConnection
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.model.DeviceId

/**
 * Keeps one connection manager per device, made by [createConnectionManager] on first use and
 * shared by every caller after that.
 */
class DeviceConnectionService internal constructor(
    private val createConnectionManager: (DeviceId) -> DeviceConnectionManager
) {
    private val connectionManagers = HashMap<DeviceId, DeviceConnectionManager>()

    /** The managers made so far. */
    val activeConnectionManagers: List<DeviceConnectionManager>
        get() = synchronized(connectionManagers) { connectionManagers.values.toList() }

    fun getConnectionManager(deviceId: DeviceId): DeviceConnectionManager = synchronized(connectionManagers) {
        connectionManagers.getOrPut(deviceId) { createConnectionManager(deviceId) }
    }
}

fun DeviceConnectionService.getConnectionOf(deviceId: DeviceId, connectionType: ConnectionType): DeviceConnection =
    getConnectionManager(deviceId).getConnection(connectionType)
