/*
 * Sends one BLE command that puts a lock into Wi-Fi setup mode and waits for a single
 * WifiSetupModeNotification in reply.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.WifiSetupModeNotification
import com.august.ble2.proto.AugustLockProtocol

import java.nio.ByteBuffer

@Suppress("CanBeParameter")
class SetWifiSetupMode(
    val type: Byte,
    val time: Int,
) : SingleResponseCommand<WifiSetupModeNotification>() {
    /**
     * Only the BLE transport of the BrabeFenLock protocol set is declared for this command.
     */
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE
    override suspend fun BleCommandContext.executeBleCommand() {
        // type and time are not checked here; the values given to the constructor go straight into
        // the encoded buffer.
        postCommand { buffer: ByteBuffer ->
            AugustLockProtocol.augLockCmdWiFiSetupMode(
                buffer,
                type,
                time
            )
        }
    }
}
