/*
 * Sends the HPS calibration request to a BLE lock and passes the caller's state value to the
 * encoder unchanged. It works the same way as the DPS command.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.CalibrateStateNotification
import com.august.ble2.proto.AugustLockProtocol

data class CalibrateHpsCommand(
   val state: Int,
) : SingleResponseCommand<CalibrateStateNotification>() {

   override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
      DeviceCommand.Protocols.BrabeFenLock.BLE

   override suspend fun BleCommandContext.executeBleCommand() {
      postCommand {
         // The expected reply type is also CalibrateStateNotification, so the reply type alone
         // does not tell the two calibrations apart. Only the encoder function called here
         // differs.
         AugustLockProtocol.augLockCmdCalibrateHPS(it, state)
      }
   }
}
