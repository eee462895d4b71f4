/*
 * Configures one output over BLE by encoding an id, a behaviour from BehaviorType and an
 * activation length into a single command. executeBleCommand posts the encoded command and then
 * awaits an acknowledgement labelled SetOutputConfig, so the call returns only after that wait
 * ends. The command is typed to a SetOutputConfigNotification response.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.SetOutputConfigNotification
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer

data class SetOutputConfigCommand(
    val id: Int,
    val behaviorType: BehaviorType,
    val activationLength: Int
) : SingleResponseCommand<SetOutputConfigNotification>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenKeypad.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        postCommand { encodeOutputConfig(this@SetOutputConfigCommand, it) }
        // Runs after postCommand, so the wait begins only once the command has been posted.
        awaitAcknowledgement("SetOutputConfig")
    }

    private companion object {
        /**
         * id and activationLength reach the encoder as Ints unchanged; no range check is done
         * here.
         */
        fun encodeOutputConfig(
            command: SetOutputConfigCommand,
            buf: ByteBuffer
        ) =
            AugustLockProtocol.augLockCmdSetOutputConfig(
                buf,
                command.id,
                command.behaviorType.code,
                command.activationLength
            )
    }

    /**
     * Only code goes into the command, so Toggle is sent as 3. code is internal, so callers
     * outside the module pick behaviours by name.
     */
    enum class BehaviorType(internal val code: Int) {
        Invalid(0),
        Open(1),
        Close(2),
        Toggle(3)
    }
}
