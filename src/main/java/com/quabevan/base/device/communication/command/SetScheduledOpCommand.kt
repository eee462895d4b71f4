/*
 * Sends one scheduled-operation entry to a lock over BLE and declares a
 * ScheduledOperationNotification as its single response. The slot index, the operation code, the
 * recurring flag and the action bytes go to the lock protocol's scheduled-operation call. The
 * action bytes are copied into a direct buffer first. Every trailing numeric argument is passed as
 * zero.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.ScheduledOperationNotification
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer

internal data class SetScheduledOpCommand(
    val index: Byte,
    val operationType: OperationType,
    val recurring: Byte,
    val actionType: ByteArray
): SingleResponseCommand<ScheduledOperationNotification>()
{
    /**
     * code is narrowed to a Byte when sent, so None goes out as 0 and Lock as 1.
     */
    enum class OperationType(internal val code: Int) {
        None(0),
        Lock(1)
    }
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> = DeviceCommand.Protocols.BrabeFenLock.BLE

    override suspend fun BleCommandContext.executeBleCommand() {

        val context = this
        context.postCommand {
            // The direct buffer holds 2 bytes, so an actionType longer than 2 throws
            // BufferOverflowException inside the post block. A shorter one leaves the remaining
            // bytes zero.
            val buffer = ByteBuffer.allocateDirect(2).apply {
                put(actionType)
                // Rewinds after put so the protocol call reads the bytes from the start rather
                // than from the write position.
                position(0)
            }
            AugustLockProtocol.augLockCmdSetScheduledOperation(
                it,
                index,
                operationType.code.toByte(),
                recurring,
                buffer,
                0,
                0,
                0,
                0,
                0,
                0
            )
        }
    }
}
