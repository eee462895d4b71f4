/*
 * Asks the lock over BLE for its ARM version and yields the first ArmVersionNotification that
 * arrives after the request is posted, or a timeout error after 5000 ms by default.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.ArmVersionNotification
import com.august.ble2.proto.AugustLockProtocol

/**
 * Reads the firmware version of the lock's ARM chip (status ARM_VERSION).
 */
class GetArmVersionCommand : SingleResponseCommand<ArmVersionNotification>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        postCommand {
            // The status key string is what this request is built from, while the type argument
            // given to SingleResponseCommand decides which answer completes the command.
            AugustLockProtocol.augLockCmdGetStatus(it, "ARM_VERSION")
        }
    }
}
