/*
 * Clears the IO configuration entry id of the given IoType on a BLE lock. It posts the encoded
 * request and then calls awaitAcknowledgement, expecting a ClearIoConfigNotification in reply.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.ClearIoConfigNotification
import com.august.ble2.proto.AugustLockProtocol

class ClearIoConfigCommand(
   val id: Int,
   val ioType: IoType,
) : SingleResponseCommand<ClearIoConfigNotification>() {

   override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
      DeviceCommand.Protocols.BrabeFenLock.BLE

   /**
    * Each value carries the code passed to the encoder. All uses 255 rather than following on from
    * Output's 2.
    */
   enum class IoType(internal val code: Int) {
      Invalid(0),
      Input(1),
      Output(2),
      All(255),
   }

   override suspend fun BleCommandContext.executeBleCommand() {
      postCommand {
         AugustLockProtocol.augLockCmdClearIOConfig(it, id, ioType.code)
      }

      // Of these commands, only this one calls awaitAcknowledgement after postCommand, so
      // execution continues to that call after the request is posted.
      awaitAcknowledgement("ClearIOConfig")
   }
}
