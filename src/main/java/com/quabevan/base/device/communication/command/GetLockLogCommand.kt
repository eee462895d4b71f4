/*
 * Requests one log entry from the lock over BLE and completes with the first JsonNotification
 * observed after posting.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.JsonNotification
import com.august.ble2.proto.AugustLockProtocol

/**
 * Reads the next unread event from the lock's log; the answer is the event as JSON.
 */
class GetLockLogCommand : SingleResponseCommand<JsonNotification>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        postCommand {
            // filterResponse keeps its default of true, so any JsonNotification that arrives in
            // the window, whatever prompted it, completes this command.
            AugustLockProtocol.augLockCmdGetLog(it)
        }
    }
}
