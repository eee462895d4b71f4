/*
 * Asks a lock over BLE to delete the credential of one type in one slot and expects a
 * DeleteCredentialNotification in reply. The type becomes its wire byte only when
 * executeBleCommand runs; the removal request is then encoded into the buffer that postCommand
 * supplies. No timeout is overridden, so the base default applies.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.CredentialType
import com.quabevan.base.device.communication.notification.model.lock.DeleteCredentialNotification
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer

/**
 * This is a plain class rather than a data class, so instances compare by identity and use the
 * default toString.
 */
internal class RemoveCredentialCommand(
    val slot: Int,
    val credentialType: CredentialType,
) : SingleResponseCommand<DeleteCredentialNotification>() {
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        // Same byte table as RegisterCredentialCommand; Pin or any other unlisted type throws
        // IllegalStateException when the command is sent, not when it is constructed.
        val credentialTypeByte = when (credentialType) {
            CredentialType.Rfid -> 0x0
            CredentialType.Palm -> 0x6
            CredentialType.Fingerprint -> 0x1
            CredentialType.Face -> 0x2
            else -> error("Unsupported credential register type: $credentialType")
        }
        postCommand {
            it.removeCredential(credentialTypeByte)
        }
    }

    /**
     * slot is narrowed with toByte, which keeps only its low 8 bits, so slot 256 would encode as
     * 0.
     */
    private fun ByteBuffer.removeCredential(credentialTypeByte: Int) = AugustLockProtocol.augLockRemoveCredential(
        this,
        slot.toByte(),
        credentialTypeByte.toByte(),
    )
}
