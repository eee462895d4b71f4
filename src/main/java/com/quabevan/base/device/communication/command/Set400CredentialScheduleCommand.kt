/*
 * Writes an access schedule for one slot through the two-byte slot form of the lock protocol call,
 * sent under the keypad BLE protocol set. It then waits 15 seconds for a matching
 * CredentialScheduleNotification. filterResponse accepts a reply only when it echoes both the slot
 * and the schedule that were sent.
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
import java.nio.ByteBuffer

/** @suppress **/
@Deprecated("Vintage Product, send with caution")
internal data class Set400CredentialScheduleCommand(
    val slot: Int,
    val schedule: CredentialAccessSchedule,
) : SingleResponseCommand<CredentialScheduleNotification>() {
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenKeypad.BLE

    override val responseTimeoutMillis: Long = 1000L * 15

    override suspend fun BleCommandContext.executeBleCommand() {
        postCommand {
            it.setAccessSchedule()
        }
    }

    /**
     * Both conditions must hold, so a notification for the right slot whose schedule differs from
     * the one requested is rejected.
     */
    override fun filterResponse(notification: CredentialScheduleNotification): Boolean {
        return notification.slot == slot && notification.scheduleEquals(schedule)
    }

    /**
     * accessTypeCode is narrowed to a byte, keeping its low 8 bits; the -1 and the start and end
     * time values go to the call unchanged.
     */
    private fun ByteBuffer.setAccessSchedule() = AugustLockProtocol.augSetAccessScheduleSlotTwobytes(
        this,
        slot,
        -1,
        schedule.accessTypeCode.toByte(),
        schedule.startTimeValue,
        schedule.endTimeValue,
    )
}
