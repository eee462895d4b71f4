/*
 * Asks a lock over BLE to clear the keypad credential in one slot, and expects a single
 * ClearKeycodeResultNotification back. The keycode goes into a 7-byte direct buffer and the
 * credential type becomes a one-byte code. postCommand then hands both, with the slot, to the
 * August lock protocol encoder.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.CredentialType
import com.quabevan.base.device.communication.notification.model.lock.ClearKeycodeResultNotification
import com.quabevan.base.util.getKeycodeBytesForString
import com.quabevan.util.toMaskedString
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer

/**
 * ClearKeycodeCommand
 *
 * Returns [com.quabevan.base.device.communication.notification.model.lock.ClearKeycodeResultNotification]
 *
 */
data class ClearKeycodeCommand(
    val slot: Int,
    val keycode: String,
    val credentialType: CredentialType
) : SingleResponseCommand<ClearKeycodeResultNotification>(){

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>>
            = DeviceCommand.Protocols.BrabeFenLock.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        // The keycode bytes must fit in the 7 bytes allocated, or put throws
        // BufferOverflowException.
        val buffer = ByteBuffer.allocateDirect(7).put(keycode.getKeycodeBytesForString())
        // InsideDoorPin maps to 0x05, and Pin and AssociatedPin map to 0x00. Any other type keeps
        // -1, which toByte() sends as 0xFF.
        var credentialCode = -1

        when(credentialType) {
            CredentialType.InsideDoorPin -> credentialCode = 0x05
            CredentialType.Pin,
            CredentialType.AssociatedPin ->  credentialCode = 0x00
            else -> {}
        }

        postCommand { AugustLockProtocol.augLockCmdClearKeypadKeyWithCredentialType(it, buffer, slot, credentialCode.toByte()) }
    }

    override fun toString(): String {
        // Overrides the data class default so the keycode appears only masked, and credentialType
        // is left out.
        return "ClearKeycodeCommand(slot=$slot, keycode=${keycode.toMaskedString()})"
    }
}
