/*
 * Commits a keypad PIN credential to a slot over BLE and expects a single
 * CommitKeycodeResultNotification. It builds the buffer and the type code the same way
 * ClearKeycodeCommand does, but calls the commit encoder instead of the clear one. Unlike the
 * other two commands, it is a plain class without a toString override.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.CredentialType
import com.quabevan.base.device.communication.notification.model.lock.CommitKeycodeResultNotification
import com.quabevan.base.util.getKeycodeBytesForString
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer

/**
 * CommitCredentialCommand
 *
 * Returns [com.quabevan.base.device.communication.notification.model.lock.CommitKeycodeResultNotification]
 *
 */
class CommitCredentialCommand(
    val slot: Int,
    val keycode: String,
    val credentialType: CredentialType
) : SingleResponseCommand<CommitKeycodeResultNotification>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>>
            = DeviceCommand.Protocols.BrabeFenLock.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        // The keycode bytes must fit in the 7-byte buffer, or put throws BufferOverflowException.
        val buffer = ByteBuffer.allocateDirect(7).put(keycode.getKeycodeBytesForString())
        // Stays -1 for any type but InsideDoorPin (0x05), Pin and AssociatedPin (0x00), and
        // -1.toByte() is sent as 0xFF.
        var credentialCode = -1

        when(credentialType) {
            CredentialType.InsideDoorPin -> credentialCode = 0x05
            CredentialType.Pin,
            CredentialType.AssociatedPin ->  credentialCode = 0x00
            else -> {}
        }

        postCommand { AugustLockProtocol.augLockCmdCommitKeypadWithCredentialType(it, buffer, slot, credentialCode.toByte()) }
    }
}
