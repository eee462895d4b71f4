/*
 * Clears every keypad key on a BLE lock in a single request, with no parameters. The reply is
 * typed as a ClearAllKeycodesResultNotification.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.ClearAllKeycodesResultNotification
import com.august.ble2.proto.AugustLockProtocol

/**
 * This is a plain class rather than a data class, so two instances compare by identity. The
 * encoder receives only the argument that postCommand supplies.
 */
class ClearAllKeycodesCommand : SingleResponseCommand<ClearAllKeycodesResultNotification>() {

   override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
      DeviceCommand.Protocols.BrabeFenLock.BLE

   override suspend fun BleCommandContext.executeBleCommand() {
      postCommand {
         AugustLockProtocol.augLockCmdClearAllKeypadKeys(it)
      }
   }
}
