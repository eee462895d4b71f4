/*
 * Has the lock carry out one operation over BLE and completes with the first
 * LockActionResultNotification received after the operation is posted.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.LockActionResultNotification
import com.august.ble2.proto.AugustLockProtocol

/**
 * Has the lock perform [action]; the lock's answer to the operation is the result.
 */
data class LockActionCommand(
    val action: LockAction
) : SingleResponseCommand<LockActionResultNotification>() {

    /**
     * Each action carries its protocol operation byte; the byte is internal, so callers outside
     * this module can only choose by enum entry.
     */
    enum class LockAction(internal val operation: Byte) {
        Secure(AugustLockProtocol.Operation.SECURE),
        Lock(AugustLockProtocol.Operation.LOCK),
        Unlock(AugustLockProtocol.Operation.UNLOCK),
        Unlatch(AugustLockProtocol.Operation.UNLATCH),
        Calibrate(AugustLockProtocol.Operation.CALIBRATE)
    }

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        postCommand {
            // Any LockActionResultNotification is accepted, so the result is not matched against
            // action; as a data class, two commands with the same action are equal, yet each holds
            // its own response.
            AugustLockProtocol.augLockCmdOperate(it, action.operation)
        }
    }
}
