/*
 * Commands use this interface to post packets and wait for acknowledgements over a BLE connection.
 * Every posting and waiting method has a default body that throws
 * UnsupportedCommandProtocolException naming the host's command protocol, so a call succeeds only
 * on an implementation that overrides it. Notification observation is always forwarded to the
 * host.
 */
package com.quabevan.base.device.communication.connection.ble

import com.quabevan.base.device.communication.command.core.CommandContext
import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.exception.UnsupportedCommandProtocolException
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.Flow

/**
 * BLE-specific command execution context.
 *
 * Provides BLE-specific command posting and read access
 * to the active BLE connection.
 */
interface BleCommandContext : CommandContext {
    /** The live BLE command host. */
    val host: BleCommandHost
    enum class CommandChannel {
        DEFAULT, SECURE
    }

    /**
     * Because channel comes first and has a default, a caller leaves it out by naming the packet,
     * as in postCommand(commandPacket = bytes).
     */
    suspend fun postCommand(channel: CommandChannel = CommandChannel.DEFAULT, commandPacket: ByteArray): Unit = unsupportedOperation()

    /**
     * With a trailing lambda the channel can be left out, as in postCommand { buffer -> ... },
     * which uses DEFAULT.
     */
    suspend fun postCommand(channel: CommandChannel = CommandChannel.DEFAULT, encodeCommand: (ByteBuffer) -> Any?): Unit = unsupportedOperation()

    suspend fun postCommandQueue(
        channel: CommandChannel = CommandChannel.DEFAULT,
        prepareQueue: CommandQueueContext.(ByteBuffer) -> Any?
    ): Unit = unsupportedOperation()

    /**
     * The default wait is 5000 ms. Like the post methods, this throws unless an implementation
     * overrides it.
     */
    suspend fun awaitAcknowledgement(command: String, index: Int = 0, timeoutMillis: Long = 5000): Unit = unsupportedOperation()
    interface CommandQueueContext {
        fun command(prepareCommand: () -> Any)
    }

    override fun observeDeviceNotifications(sinceTimestamp: Long): Flow<DeviceNotification> = host.observeDeviceNotifications(sinceTimestamp)
    /**
     * The message reads deviceProtocol, which is host.commandProtocol, so host must be readable
     * when this throws.
     */
    private fun unsupportedOperation(): Nothing = throw UnsupportedCommandProtocolException("Operation is not supported for protocol $deviceProtocol")
}
