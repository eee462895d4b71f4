/*
 * Sends a type code and a MAC address buffer to a keypad device over BLE and completes on a single
 * SetBLEAddressNotification. Execution only encodes and posts the command. There is no response
 * filter or timeout override here.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.SetBLEAddressNotification
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer

internal data class SetClientBleAddressCommand(val type: Int, val macAddress: ByteBuffer)
    : SingleResponseCommand<SetBLEAddressNotification>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenKeypad.BLE

    internal override suspend fun BleCommandContext.executeBleCommand() {
        // The type and macAddress are passed unchanged to the encoder, with no length check on the
        // address bytes.
        postCommand(encodeCommand = { AugustLockProtocol.augLockCmdSetClientBLEAddress(it, type, macAddress) })
    }
}
