/*
 * Builds the BLE command that puts a lock into credential learn mode for one slot and credential
 * type, optionally carrying a keycode, and expects a CreateCredentialNotification in reply.
 * Construction checks the type/keycode pairing through keycodeFlag, so a biometric type with a
 * keycode, or an unsupported type, throws before anything is sent. executeBleCommand then packs
 * the keycode into an 8-byte direct buffer, maps the type to its wire byte and posts the encoded
 * request.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.CredentialType
import com.quabevan.base.device.communication.notification.model.lock.CreateCredentialNotification
import com.quabevan.base.util.getCredentialCodeBytesForString
import com.quabevan.util.toMaskedString
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer

internal data class RegisterCredentialCommand(
    val slot: Int,
    val credentialType: CredentialType,
    val keycode: String?,
) : SingleResponseCommand<CreateCredentialNotification>() {
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    /**
     * Biometric enrollment waits 90 000 ms for the reply; every other type, such as Rfid, waits 30
     * 000 ms.
     */
    override val responseTimeoutMillis: Long = when (credentialType) {
        CredentialType.Fingerprint, CredentialType.Face, CredentialType.Palm -> 1000L * 90
        else -> 1000L * 30
    }

    override suspend fun BleCommandContext.executeBleCommand() {
        val keyCodeBytes = getCredentialCodeBytesForString(keycode)
        // put throws BufferOverflowException if the keycode converts to more than 8 bytes.
        val keyCodeByteBuffer = ByteBuffer.allocateDirect(8).put(keyCodeBytes)
        // The wire bytes match RemoveCredentialCommand's table; Pin and any other unlisted type
        // throw IllegalStateException here, when the command runs rather than when it is built.
        val credentialTypeByte = when (credentialType) {
            CredentialType.Rfid -> 0x0
            CredentialType.Fingerprint -> 0x1
            CredentialType.Face -> 0x2
            CredentialType.Palm -> 0x6
            else -> error("Unsupported credential register type: $credentialType")
        }
        postCommand {
            it.enterCredentialLearnMode(credentialTypeByte, keyCodeByteBuffer)
        }
    }

    /**
     * Evaluated in the constructor. Example: Rfid with keycode "1234" gives 1, Rfid with null
     * gives 0, and Face with "1234" fails the require with IllegalArgumentException.
     */
    private val keycodeFlag: Int = when (credentialType) {
        CredentialType.Pin -> 1
        CredentialType.Fingerprint, CredentialType.Face, CredentialType.Palm -> {
            require(keycode == null) { "Keycode must be null for credential type $credentialType" }
            0x0
        }
        CredentialType.Rfid -> if (keycode != null) 1 else 0
        else -> error("Unsupported credential register type: $credentialType")
    }

    private fun ByteBuffer.enterCredentialLearnMode(
        credentialTypeByte: Int,
        keyCodeByteBuffer: ByteBuffer,
    ) = AugustLockProtocol.augLockEnterCredentialLearnMode(
        this,
        slot.toByte(),
        credentialTypeByte.toByte(),
        keycodeFlag.toByte(),
        keyCodeByteBuffer,
    )

    /**
     * Replaces the data-class default so that logs show the keycode masked rather than in clear.
     */
    override fun toString(): String {
        val keycodeString = keycode.toMaskedString()
        return "RegisterCredentialCommand(" +
            "slot=$slot," +
            " credentialType=$credentialType," +
            " keycode=$keycodeString" +
            ")"
    }
}
