/*
 * Asks the lock over BLE to start Matter commissioning. The command has no fields, so the encoder
 * writes only the fixed command into the buffer. It is typed to a MatterCommissionNotification
 * response and declares no filterResponse of its own.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.MatterCommissionNotification
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer

class SetMatterCommissionCommand : SingleResponseCommand<MatterCommissionNotification>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenKeypad.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        postCommand { encodeMatterCommission(it) }
    }

    private companion object {
        /**
         * Takes only the buffer, since there is nothing to encode but the command itself.
         */
        fun encodeMatterCommission(buf: ByteBuffer) =
            AugustLockProtocol.augLockCmdMatterCommission(buf)
    }
}
