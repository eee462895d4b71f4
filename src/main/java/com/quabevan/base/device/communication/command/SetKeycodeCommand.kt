/*
 * Programs a keycode into a lock over BLE, tagged with a type code taken from the credential type,
 * and completes on a single SetKeycodeResultNotification. The keycode string is converted to bytes
 * in a seven-byte direct buffer before encoding. toString masks the keycode so it does not appear
 * in logs.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.CredentialType
import com.quabevan.base.device.communication.notification.model.lock.SetKeycodeResultNotification
import com.quabevan.base.util.getKeycodeBytesForString
import com.quabevan.util.toMaskedString
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer

internal data class SetKeycodeCommand(val keycode: String, val credentialType: CredentialType)
    : SingleResponseCommand<SetKeycodeResultNotification>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    internal override suspend fun BleCommandContext.executeBleCommand() {
        // The buffer holds seven bytes, and ByteBuffer.put throws BufferOverflowException if the
        // converted keycode is longer.
        val buffer = ByteBuffer.allocateDirect(7).put(keycode.getKeycodeBytesForString())
        // Credential type code sent to the lock
        val type = when (credentialType) {
            // Pin and AssociatedPin share code 0, InsideDoorPin gets 5, and every other credential
            // type falls through to -1.
            CredentialType.Pin, CredentialType.AssociatedPin -> 0
            CredentialType.InsideDoorPin -> 5
            else -> -1
        }.toByte()
        // The buffer and type code are computed once, before posting, and captured by the encoding
        // lambda.
        postCommand(encodeCommand = { AugustLockProtocol.augLockCmdSetKeypadKeyWithCredentialType(it, buffer, type) })
    }

    override fun toString() = "SetKeycodeCommand(keycode=${keycode.toMaskedString()})"
}
