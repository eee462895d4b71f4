/*
 * Sends one step of the lock's magnetometer calibration, chosen by Action. The when in
 * executeBleCommand turns the step into the five numeric arguments of augLockCmdCalibrateMag,
 * mapping door and lock states to codes, and expects a CalibrateMagnetometerResultNotification in
 * reply.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.DoorState
import com.quabevan.base.device.communication.model.LockState
import com.quabevan.base.device.communication.notification.model.lock.CalibrateMagnetometerResultNotification
import com.quabevan.base.util.Stringable
import com.august.ble2.proto.AugustLockProtocol

data class CalibrateMagnetometerCommand(
   val action: Action,
) : SingleResponseCommand<CalibrateMagnetometerResultNotification>() {

   /**
    * Because Action is sealed, the when in executeBleCommand needs no else branch. Any new subtype
    * must get its own branch there.
    */
   sealed class Action : Stringable {
      data object Reset : Action()
      data class Update(
         val doorState: DoorState,
         val lockState: LockState,
         val manual: Boolean,
      ) : Action()

      data object Commit : Action()
   }

   // Door state code as sent to the lock
   private fun doorStateToCode(state: DoorState): Int = when (state) {
      DoorState.Init -> 0
      DoorState.Closed -> 1
      DoorState.Ajar -> 2
      DoorState.Open -> 3
      DoorState.Unknown -> 4
   }

   // Lock state code as sent to the lock; anything other than (un)locked maps to 0
   private fun lockStateToCode(state: LockState): Int = when (state) {
      // In-progress states share the code of their end state: Locking sends 5, the same as Locked.
      LockState.Locked -> 5
      LockState.Locking -> 5
      LockState.Unlocked -> 3
      LockState.Unlocking -> 3
      else -> 0
   }

   override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
      DeviceCommand.Protocols.BrabeFenLock.BLE

   override suspend fun BleCommandContext.executeBleCommand() {
      postCommand {
         when (action) {
            Action.Reset -> AugustLockProtocol.augLockCmdCalibrateMag(
               it, 0,
               0,
               1, 0, 1,
            )

            is Action.Update -> AugustLockProtocol.augLockCmdCalibrateMag(
               it,
               doorStateToCode(action.doorState).toByte(), lockStateToCode(action.lockState).toByte(),
               if (action.manual) 1 else 3, 0, 0,
            )

            // Commit repeats the first three arguments of Reset and swaps the last two.
            Action.Commit -> AugustLockProtocol.augLockCmdCalibrateMag(
               it, 0, 0, 1, 1, 0,
            )
         }
      }
   }
}
