/*
 * Builds a BLE command that writes between one and four unity parameters to a lock and waits for a
 * single UnityParametersNotification in reply. Each parameter's class is looked up in a table
 * built once from UnityParameter.KEYS to find its key code. Codes and values are packed into two
 * parallel direct buffers in list order, and both are handed to the protocol encoder with the
 * parameter count.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.UnityParameter
import com.quabevan.base.device.communication.notification.model.lock.UnityParametersNotification
import com.august.ble2.proto.AugustLockProtocol

import java.nio.ByteBuffer

data class SetUnityParametersCommand(
    val params: List<UnityParameter>,
) : SingleResponseCommand<UnityParametersNotification>() {
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    init {
        // An empty list or a list of five or more throws IllegalArgumentException at construction,
        // so no BLE traffic is ever attempted for those sizes.
        require(params.size in 1..4) { "Invalid parameter count" }
    }

    constructor(vararg params: UnityParameter) : this(params.asList())

    companion object {
        // The table is built once per class load; if two keys report the same paramClass,
        // associateBy keeps the later one.
        private val keysByParamClass = UnityParameter.KEYS.associateBy { it.paramClass }
    }

    override suspend fun BleCommandContext.executeBleCommand() {
        val codes = ByteBuffer.allocateDirect(params.size)
        val values = ByteBuffer.allocateDirect(params.size)
        for (param in params) {
            // The lookup uses the exact runtime class, so a parameter whose class has no
            // registered key fails here with IllegalStateException.
            val key = keysByParamClass[param.javaClass]
                ?: error("Unity parameter $param companion object doesn't implement UnityParameter.Key")
            // Entry i of codes pairs with entry i of values; for example, two parameters fill
            // positions 0 and 1 of each buffer.
            codes.put(key.code)
            values.put(param.value)
        }
        postCommand { buffer: ByteBuffer ->
            AugustLockProtocol.augLockSetUnityParameters(
                buffer,
                codes,
                values,
                params.size.toByte()
            )
        }
    }
}
