/*
 * Commits a credential to a lock slot over BLE and waits for one CommitKeycodeResultNotification.
 * The credential type picks both the reply timeout and a register type byte. The optional keycode
 * is copied into a 7-byte direct buffer, and postCommand passes it, with the slot and register
 * type, to the two-byte-slot commit encoder.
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
import com.quabevan.util.toMaskedString
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer

data class Commit400CredentialCommand(
    val slot: Int,
    val credentialType: CredentialType,
    val keycode: String?
) : SingleResponseCommand<CommitKeycodeResultNotification>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>>
            = DeviceCommand.Protocols.BrabeFenLock.BLE

    // Fingerprint registration waits up to 6 minutes for a response
    override val responseTimeoutMillis: Long = when (credentialType) {
        // Fingerprint waits 360000 ms, and every other type, including Face and Palm, waits 7000
        // ms.
        CredentialType.Fingerprint -> 6 * 60 * 1000
        else -> 7000
    }

    override suspend fun BleCommandContext.executeBleCommand() {
        // Only these five types are accepted. Any other throws IllegalStateException here, before
        // postCommand, so no request is sent.
        val registerType = when (credentialType) {
            CredentialType.Fingerprint -> 2
            CredentialType.Face -> 4
            CredentialType.Pin -> 0
            CredentialType.Rfid -> 1
            CredentialType.Palm -> 6
            else -> error("Unsupported credential register type: $credentialType")
        }

        postCommand {
            val buffer = ByteBuffer.allocateDirect(7)
            // With a null keycode nothing is written, and the buffer is passed with position 0. A
            // keycode longer than 7 bytes makes put throw BufferOverflowException.
            keycode?.let { code ->
                buffer.put(code.getKeycodeBytesForString())
            }

            AugustLockProtocol.augLockCmdCommitKeypadSlotTwobytes(
                it,
                buffer,
                slot,
                registerType.toByte()
            )
        }
    }

    override fun toString(): String {
        return "Commit400CredentialCommand(slot=$slot, credentialType=$credentialType, keycode=${keycode.toMaskedString()})"
    }
}
