/*
 * Requests the lock's RTC status over BLE; listening begins before posting, and the first
 * DateTimeNotification received afterwards becomes the result.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.DateTimeNotification
import com.august.ble2.proto.AugustLockProtocol

/**
 * Reads the lock's clock (status RTC).
 */
class GetDateTimeCommand : SingleResponseCommand<DateTimeNotification>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        postCommand {
            // filterResponse is not overridden, so any DateTimeNotification arriving in that
            // window counts, whatever prompted it.
            AugustLockProtocol.augLockCmdGetStatus(it, "RTC")
        }
    }
}
