/*
 * Exposes a BLE connection's protocol, firmware, serial number, capabilities and notification
 * stream to command code. BleCommandContext forwards observeDeviceNotifications here.
 */
package com.quabevan.base.device.communication.connection.ble

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.model.FirmwareVersion
import com.quabevan.model.data.capabilities.Capabilities
import kotlinx.coroutines.flow.Flow

/**
 * Shared BLE command host surface exposed to command subsystems.
 */
interface BleCommandHost {
    /**
     * The ifBrabeFenKeypad and ifBrabeFenLock blocks run only when this matches their protocol.
     */
    val commandProtocol: CommandProtocol
    val firmwareVersion: FirmwareVersion?
    val serialNumber: String?

    suspend fun getDeviceCapabilities(): Capabilities?

    fun observeDeviceNotifications(sinceTimestamp: Long): Flow<DeviceNotification>
}
