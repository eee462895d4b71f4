/*
 * Describes a per-device holder of connections looked up by connection type, which also reports
 * the available and supported types as state flows.
 */
package com.quabevan.base.device.communication

import com.quabevan.base.device.communication.connection.DeviceConnection
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.exception.UnsupportedConnectionTypeException
import kotlinx.coroutines.flow.StateFlow

interface DeviceConnectionManager : DeviceConnectionTypesProvider {
    val instanceId: Int

    val deviceId: DeviceId

    /**
     * Default lookup throws UnsupportedConnectionTypeException when no connection exists for the
     * type. The result is cast to whatever T the caller asks for, so a mismatched T fails only
     * where the value is used.
     */
    fun <T : DeviceConnection> getConnection(connectionType: ConnectionType): T =
        getConnectionOrNull(connectionType)
            ?: throw UnsupportedConnectionTypeException("$connectionType is not supported by $this")

    fun <T : DeviceConnection> getConnectionOrNull(connectionType: ConnectionType): T?

    override fun observeAvailableConnectionTypes(): StateFlow<Set<ConnectionType>>

    override fun observeSupportedConnectionTypes(): StateFlow<Set<ConnectionType>>
}
