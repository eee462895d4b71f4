/*
 * Sends a prebuilt packet through the BLE command context without changing it. Within this class,
 * the command string is used only to label the instance in toString.
 */
package com.quabevan.base.device.communication.command.core

import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.model.AccessLevel

/**
 * Posts a raw command packet for the compatibility layer.
 *
 * Uses BRABEFEN_LOCK over BLE
 */
@Deprecated("For compatibility layer only")
internal class LunaCompatCommand(
    val command: String,
    val commandPacket: ByteArray,
    val secureChannel: Boolean,
) : UnitDeviceCommand() {
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    // Compatibility commands require only guest access
    override val requiredAccessLevel: AccessLevel = AccessLevel.Guest

    override suspend fun BleCommandContext.executeBleCommand() {
        // The secureChannel flag alone picks the channel: true sends on SECURE and false on
        // DEFAULT. The packet bytes are passed exactly as given, with no framing or checks added
        // here.
        postCommand(
            if (secureChannel) BleCommandContext.CommandChannel.SECURE else BleCommandContext.CommandChannel.DEFAULT,
            commandPacket,
        )
    }

    override fun toString(): String = "LunaCompatCommand(command=$command)"
}
