/*
 * Asks a keypad over BLE to enroll a fingerprint into the given slot, tagging the request with a
 * timestamp, and waits up to 90 seconds for a RegisterKeypadFingerprintResultNotification.
 * executeBleCommand posts a single encoding step, which writes the register request into the
 * buffer that postCommand supplies.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.keypad.RegisterKeypadFingerprintResultNotification
import com.august.ble2.proto.keypad.KeypadCentral
import com.august.ble2.proto.keypad.KeypadConstants
import java.nio.ByteBuffer

internal data class RegisterKeypadFingerprintCommand(
    val slot: Int,
    val timestamp: Long = System.currentTimeMillis(),
) : SingleResponseCommand<RegisterKeypadFingerprintResultNotification>() {
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenKeypad.BLE

    override val responseTimeoutMillis: Long = 1000L * 90

    override suspend fun BleCommandContext.executeBleCommand() {
        postCommand {
            it.registerFingerprint()
        }
    }

    /**
     * Returns the library's AslError status from writing the register request into this buffer.
     */
    private fun ByteBuffer.registerFingerprint(): KeypadConstants.AslError {
        return KeypadCentral.ak_central_set_fingerprint(
            this,
            KeypadConstants.AkParam.AK_FINGERPRINT_REGISTER,
            slot,
            timestamp,
        )
    }
}
