/*
 * Builds a BLE command that writes a keycode's access schedule to a lock, tagged with a credential
 * type byte, and is typed to a CredentialScheduleNotification response. executeBleCommand first
 * maps the credential type to a byte, then hands an encoder to postCommand, which supplies the
 * ByteBuffer. filterResponse accepts only a notification whose schedule equals the one sent.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.CredentialAccessSchedule
import com.quabevan.base.device.communication.model.CredentialType
import com.quabevan.base.device.communication.notification.model.lock.CredentialScheduleNotification
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer

data class SetKeycodeScheduleCommand(
    val schedule: CredentialAccessSchedule,
    val credentialType: CredentialType
) : SingleResponseCommand<CredentialScheduleNotification>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        // Credential type code as the lock protocol expects it
        val credentialTypeCode = when (credentialType) {
            // Pin and AssociatedPin share code 0x00, so the lock gets the same byte for both kinds
            // of PIN.
            CredentialType.Pin, CredentialType.AssociatedPin -> 0x00
            // InsideDoorPin is sent as 0x05; every other credential type falls to -1, which toByte
            // sends as 0xFF.
            CredentialType.InsideDoorPin -> 0x05
            else -> -1
        }.toByte()
        // The qualified this is needed because inside this extension function plain this is the
        // BleCommandContext; it is the buffer postCommand passes in.
        postCommand { encodeSchedule(this@SetKeycodeScheduleCommand, credentialTypeCode, it) }
    }

    override fun filterResponse(notification: CredentialScheduleNotification): Boolean =
        notification.scheduleEquals(schedule)

    companion object {
        // The access type code is narrowed with toByte, so only its low 8 bits reach the lock,
        // while the start and end time values pass through unchanged.
        private fun encodeSchedule(
            command: SetKeycodeScheduleCommand,
            credentialTypeCode: Byte,
            buf: ByteBuffer
        ) =
            AugustLockProtocol.augLockCmdSetKeypadScheduleWithCredentialType(
                buf,
                command.schedule.accessTypeCode.toByte(),
                command.schedule.startTimeValue,
                command.schedule.endTimeValue,
                credentialTypeCode
            )
    }
}
