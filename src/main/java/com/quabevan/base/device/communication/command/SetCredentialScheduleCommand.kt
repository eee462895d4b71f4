/*
 * Writes an access schedule for one credential slot to a keypad over BLE and completes on a
 * CredentialScheduleNotification that echoes it. executeBleCommand encodes the slot, the access
 * type code and the start and end times. filterResponse then accepts only a notification for the
 * same slot whose schedule matches, within a 15-second timeout.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.CredentialAccessSchedule
import com.quabevan.base.device.communication.notification.model.lock.CredentialScheduleNotification
import com.august.ble2.proto.AugustLockProtocol

internal data class SetCredentialScheduleCommand(val slot: Int, val schedule: CredentialAccessSchedule)
    : SingleResponseCommand<CredentialScheduleNotification>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenKeypad.BLE

    internal override suspend fun BleCommandContext.executeBleCommand() {
        // The slot and access type code are narrowed to Byte, so values above 127 wrap (200
        // becomes -56). The fixed -1 goes in as the second argument.
        postCommand(encodeCommand = {
            AugustLockProtocol.augSetAccessSchedule(it,
                slot.toByte(),
                -1,
                schedule.accessTypeCode.toByte(),
                schedule.startTimeValue,
                schedule.endTimeValue)
        })
    }

    override val responseTimeoutMillis = 15000L

    /**
     * A notification for another slot, or for this slot with a different schedule, does not
     * complete the command.
     */
    override fun filterResponse(notification: CredentialScheduleNotification) =
        notification.slot == slot && notification.scheduleEquals(schedule)
}
