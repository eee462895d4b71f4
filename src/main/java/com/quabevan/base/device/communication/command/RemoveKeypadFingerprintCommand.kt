/*
 * Asks a keypad over BLE to remove the fingerprint in the given slot and waits for a
 * RemoveKeypadFingerprintResultNotification. It calls the same library setter as registration and
 * differs only in passing AK_FINGERPRINT_REMOVE. It keeps the base default timeout instead of the
 * 90 seconds that enrollment uses.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.keypad.RemoveKeypadFingerprintResultNotification
import com.august.ble2.proto.keypad.KeypadCentral
import com.august.ble2.proto.keypad.KeypadConstants
import java.nio.ByteBuffer

internal data class RemoveKeypadFingerprintCommand(
    val slot: Int,
    val timestamp: Long = System.currentTimeMillis(),
) : SingleResponseCommand<RemoveKeypadFingerprintResultNotification>() {
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenKeypad.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        postCommand {
            it.removeFingerprint()
        }
    }

    /**
     * Returns the AslError status of encoding the remove request into this buffer.
     */
    private fun ByteBuffer.removeFingerprint(): KeypadConstants.AslError {
        return KeypadCentral.ak_central_set_fingerprint(
            this,
            KeypadConstants.AkParam.AK_FINGERPRINT_REMOVE,
            slot,
            timestamp,
        )
    }
}
