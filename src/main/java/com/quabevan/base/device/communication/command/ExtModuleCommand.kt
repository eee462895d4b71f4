package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.ExtModuleStatusNotification
import com.august.ble2.proto.AugustLockProtocol

/**
 * Controls the external module on the lock.
 * 
 * ## Process
 * Sends an external module command; the response is an [ExtModuleStatusNotification].
 * 
 * @property action The action to perform on the external module:
 *   - [Action.GetStatus]: Query current status
 *   - [Action.Register]: Register the module
 *   - [Action.Unregister]: Unregister the module
 */
public data class ExtModuleCommand(val action: Action) : SingleResponseCommand<ExtModuleStatusNotification>() {

    /**
     * External module action types.
     * 
     * @property code The protocol action code.
     */
    public enum class Action(internal val code: Int) {
        /** Query the current status of the external module */
        GetStatus(0x00),
        
        /** Register the external module */
        Register(0x01),
        
        /** Unregister the external module */
        Unregister(0x02)
    }
    
    override suspend fun BleCommandContext.executeBleCommand() {
        // Each action code is 0 to 2, so toByte() keeps its value. This method only sends the
        // request and returns nothing, so the ExtModuleStatusNotification reply is not read here.
        postCommand { buffer ->
            AugustLockProtocol.augLockExtModuleCommand(buffer, action.code.toByte())
        }
    }

    /**
     * Only the BLE protocol set is declared, matching the single executeBleCommand override above.
     */
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE
}
