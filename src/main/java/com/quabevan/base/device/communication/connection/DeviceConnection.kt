/*
 * The smallest contract for reaching one device: its id, an optional connection type, a flow of
 * whether the connection is usable, and a typed send.
 */
package com.quabevan.base.device.communication.connection

import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.PeripheralType
import com.quabevan.base.exception.DeviceCommandException
import com.github.michaelbull.result.Result

import kotlinx.coroutines.flow.Flow

interface DeviceConnection {

    val deviceId: DeviceId

    val connectionType: ConnectionType?

    fun observeIsConnectionAvailable(): Flow<Boolean>

    /**
     * T ties the command to its reply, so callers get a typed value or a DeviceCommandException
     * with no cast.
     */
    suspend fun <T> send(command: DeviceCommand<T>): Result<T, DeviceCommandException>

    /**
     * By default the type is read from the id, so implementations need not store it.
     */
    val deviceType: PeripheralType
        get() = deviceId.type
}
