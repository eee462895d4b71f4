/*
 * Sets the lock's real-time clock over BLE to a given instant or, when none is given, to the time
 * at execution. It posts the encoded command and then suspends until the SetRTC acknowledgement
 * arrives. It returns no value.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.UnitDeviceCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.august.ble2.proto.AugustLockProtocol
import java.time.Instant

data class SetDateTimeCommand(val dateTime: Instant? = null) : UnitDeviceCommand() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    /**
     * Only whole epoch seconds are sent, so a time of 12:00:00.900 reaches the lock as 12:00:00.
     */
    internal override suspend fun BleCommandContext.executeBleCommand() {
        // A null dateTime means the current time
        postCommand(encodeCommand = { AugustLockProtocol.augLockCmdSetRTC(it, (dateTime ?: Instant.now()).epochSecond) })
        // Waiting after posting keeps the command from finishing before the lock confirms the
        // clock change.
        awaitAcknowledgement("SetRTC")
    }

    /**
     * This replaces the data-class toString so that a null time prints as NOW.
     */
    override fun toString() = "SetDateTimeCommand(dateTime=${dateTime?.toString() ?: "NOW"})"
}
