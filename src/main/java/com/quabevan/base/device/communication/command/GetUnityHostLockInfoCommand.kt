/*
 * Asks the device over BLE for its host lock's information and completes with the first
 * UnityHostLockInfoNotification that arrives after posting.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.UnityHostLockInfoNotification
import com.august.ble2.proto.AugustLockProtocol

/**
 * Reads the model, product and firmware of the host lock a module is fitted to.
 */
class GetUnityHostLockInfoCommand : SingleResponseCommand<UnityHostLockInfoNotification>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        postCommand {
            // This request uses its own builder instead of a status key, and it receives the same
            // argument that postCommand hands to the other commands' builders.
            AugustLockProtocol.augLockCmdGetUnityHostLockInfo(it)
        }
    }
}
