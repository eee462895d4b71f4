/*
 * Unlocks a lock over BLE with a keycode and expects an UnlockUsingKeycodeResultNotification in
 * reply.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.UnlockUsingKeycodeResultNotification
import com.quabevan.base.util.getKeycodeBytesForString
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer

data class UnlockUsingKeycodeCommand(
    val keycode: String,
) : SingleResponseCommand<UnlockUsingKeycodeResultNotification>() {
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        // The keycode string is turned into bytes and copied into a 7-byte direct buffer; a
        // keycode longer than 7 bytes would make put throw BufferOverflowException.
        val keyBytes: ByteArray = keycode.getKeycodeBytesForString()
        val buffer = ByteBuffer.allocateDirect(7).put(keyBytes)
        // The protocol library writes the unlock-key packet into the buffer that postCommand
        // supplies as it.
        postCommand { AugustLockProtocol.augLockCmdUnlockKey(it, buffer) }
    }
}
