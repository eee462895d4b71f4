/*
 * Writes a single named lock parameter over BLE from a UInt value, posting the set-parameter
 * request and then waiting for the lock's acknowledgement before the command finishes.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.UnitDeviceCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.august.ble2.proto.AugustLockProtocol

internal data class SetRawLockParameterCommand(
    val param: String,
    val value: UInt
) : UnitDeviceCommand()
{
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> = DeviceCommand.Protocols.BrabeFenLock.BLE
    override suspend fun BleCommandContext.executeBleCommand() {
        val context = this
        context.postCommand {
            // The UInt is reinterpreted as a signed Int with the same bits, so values above
            // Int.MAX_VALUE arrive negative, e.g. 4294967295u becomes -1.
            AugustLockProtocol.augLockCmdSetParameter(
                it,
                param,
                value.toInt()
            )
        }
        // Called only after postCommand returns, so the command completes only once the
        // acknowledgement step returns.
        context.awaitAcknowledgement("SetParameter")
    }
}
