/*
 * Sends one keypad parameter over BLE as a command with no typed response. executeBleCommand posts
 * an encoder that writes the parameter's id and value, both read from the KeypadParameter, into
 * the buffer that postCommand provides.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.UnitDeviceCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.KeypadParameter
import com.august.ble2.proto.keypad.KeypadCentral
import com.august.ble2.proto.keypad.KeypadConstants
import java.nio.ByteBuffer

data class SetKeypadParameterCommand(
    val param: KeypadParameter
) : UnitDeviceCommand() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenKeypad.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        postCommand { encodeParameter(this@SetKeypadParameterCommand, it) }
    }

    companion object {
        /**
         * Returns the keypad encoder's AslError status as the lambda's result; param selects which
         * setting changes and value is the new setting.
         */
        private fun encodeParameter(
            command: SetKeypadParameterCommand,
            buf: ByteBuffer
        ): KeypadConstants.AslError =
            KeypadCentral.ak_central_set_params(buf, command.param.param, command.param.value)
    }
}
