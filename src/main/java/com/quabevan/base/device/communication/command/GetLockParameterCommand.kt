/*
 * Reads one lock parameter over BLE; the key gives both the value put in the request and the class
 * the reply's parameter must have.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.LockParameter
import com.quabevan.base.device.communication.notification.model.lock.LockParameterNotification
import com.august.ble2.proto.AugustLockProtocol

/**
 * Reads one parameter of the lock; the answer for that parameter's key is the result.
 */
data class GetLockParameterCommand<T : LockParameter>(
    val key: LockParameter.Key<T>
) : SingleResponseCommand<LockParameterNotification<T>>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        postCommand {
            // key.param goes into the request, and filterResponse picks out the reply that matches
            // it.
            AugustLockProtocol.augLockCmdGetParameter(it, key.param)
        }
    }

    /**
     * T is erased, so responseClass is just LockParameterNotification and replies for any key pass
     * that check; this exact class match keeps only this key's reply, and a param whose class is a
     * subclass of paramClass does not match.
     */
    override fun filterResponse(notification: LockParameterNotification<T>): Boolean =
        notification.param::class.java == key.paramClass
}
