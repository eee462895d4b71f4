/*
 * A BLE connection that hands nearly all work to a BaseBleManager. AbstractDirectConnection gets
 * the device id, the fixed BLE type, the types provider and the command hook. Connect and
 * disconnect requests, state and notification flows, locks, stats, command sending and firmware
 * transfer all forward to the manager. The connection state these calls rely on therefore lives in
 * the manager and is shared by all of them.
 */
package com.quabevan.base.device.communication.connection

import com.quabevan.base.device.communication.DeviceCommandHook
import com.quabevan.base.device.communication.DeviceConnectionTypesProvider
import com.quabevan.base.device.communication.DeviceStats
import com.quabevan.base.device.communication.DeviceStatsProvider
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.connection.ble.BaseBleManager
import com.quabevan.base.device.communication.connection.ble.BleConnectOptions
import com.quabevan.base.device.communication.model.ConnectionLock
import com.quabevan.base.device.communication.model.ConnectionPriority
import com.quabevan.base.device.communication.model.ConnectionState
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.DisconnectionReason
import com.quabevan.base.device.communication.model.FirmwareUpdateImage
import com.quabevan.base.device.communication.model.FirmwareUpdateState
import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.exception.DeviceCommandException
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.Logger
import com.quabevan.model.data.capabilities.Chipset
import com.github.michaelbull.result.Result

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow

internal class BleConnectionImpl(
    deviceId: DeviceId,
    private val bleManager: BaseBleManager,
    deviceConnectionTypes: DeviceConnectionTypesProvider,
    commandHook: DeviceCommandHook,
) : AbstractDirectConnection(deviceId, ConnectionType.BLE, deviceConnectionTypes, commandHook), BleConnectionInternal, DeviceStatsProvider {

    /**
     * Only starts the connection and returns at once; progress shows up through
     * observeConnectionState.
     */
    override fun connectAsync() {
        bleManager.connectAsync(true)
    }

    override fun disconnectAsync(reason: DisconnectionReason) =
        bleManager.disconnectAsync(reason)

    override fun getConnectionLocks(): List<ConnectionLock> =
        bleManager.getConnectionLocks()

    override fun getDeviceStats(): DeviceStats = bleManager.getDeviceStats()

    /**
     * The logger lives in the companion, so every instance writes under the same "BleConnection"
     * name.
     */
    override fun getLog(): Logger = LOG

    override fun newConnectionLock(
        tag: String,
        connectionPriority: ConnectionPriority,
        loggable: Boolean
    ): ConnectionLock =
        bleManager.newConnectionLock(tag, connectionPriority, loggable)

    override fun observeConnectionState(): SharedFlow<ConnectionState> =
        bleManager.observeConnectionState()

    override fun observeDeviceNotifications(sinceTimestamp: Long): Flow<DeviceNotification> =
        bleManager.observeDeviceNotifications(sinceTimestamp)

    /**
     * The base class's sending step is implemented here by a plain forward. The manager's Result
     * is returned unchanged, so a failed write reaches callers as an Err holding a
     * DeviceCommandException.
     */
    override suspend fun performSendCommand(command: DeviceCommand<*>): Result<Unit, DeviceCommandException> =
        bleManager.sendCommand(command, false)

    /**
     * Null becomes BleConnectOptions.DEFAULT, so the manager never receives null. This is how the
     * interface's rule that null resets the options is carried out.
     */
    override fun setNextConnectOptions(options: BleConnectOptions?) {
        bleManager.setNextConnectionOptions(options ?: BleConnectOptions.DEFAULT)
    }

    /**
     * A null chipset, the interface's default, is passed through as is. The returned flow comes
     * straight from the manager, so how it emits and ends is set there.
     */
    override fun transferFirmwareUpdate(
        firmwareImage: FirmwareUpdateImage,
        chipset: Chipset?,
    ): Flow<FirmwareUpdateState> =
        bleManager.transferFirmwareUpdate(firmwareImage, chipset)

    companion object {
        private val LOG = BrabeFenLogging.getLogger("BleConnection")
    }
}
