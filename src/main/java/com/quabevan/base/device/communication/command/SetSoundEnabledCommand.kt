/*
 * Turns device sound on or off over BLE for either a lock or a keypad. The branch is chosen by the
 * connected device's protocol. A lock receives its audio-enabled parameter as 1 or 0. A keypad
 * instead receives an audio volume of 100 or 0. Both branches post without waiting for any
 * acknowledgement.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.UnitDeviceCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.connection.ble.deviceProtocol
import com.quabevan.base.device.communication.model.ConnectionType
import com.august.ble2.proto.AugustLockProtocol
import com.august.ble2.proto.keypad.KeypadCentral
import com.august.ble2.proto.keypad.KeypadConstants

internal data class SetSoundEnabledCommand(
    val soundEnabled: Boolean
) : UnitDeviceCommand()
{
    /**
     * Lists both lock and keypad protocols, which is why the body checks deviceProtocol instead of
     * assuming a lock.
     */
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLockAndKeypad.BLE

    override suspend fun BleCommandContext.executeBleCommand() {

        val context = this
        // The two checks are independent ifs, so a protocol matching neither posts nothing and the
        // command still finishes normally.
        if (CommandProtocol.BRABEFEN_LOCK == context.deviceProtocol)
        {
            // The lock parameter takes an Int flag, e.g. true sends 1 and false sends 0.
            val audioEnabled = if (soundEnabled) 1 else 0
            context.postCommand { AugustLockProtocol.augLockCmdSetParameter(it, "AUDIO_ENABLED", audioEnabled) }
        }
        if (CommandProtocol.BRABEFEN_KEYPAD == context.deviceProtocol)
        {
            // The keypad has no on/off flag here, so sound is expressed as volume: true sends 100
            // and false sends 0.
            val volume = if (soundEnabled) 100 else 0
            context.postCommand {
                KeypadCentral.ak_central_set_params(it, KeypadConstants.AkParam.AK_AUDIO_VOLUME, volume)
            }
        }
    }
}
