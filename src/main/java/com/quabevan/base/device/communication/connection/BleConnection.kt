package com.quabevan.base.device.communication.connection

import com.quabevan.base.device.communication.connection.ble.BleConnectOptions
import com.quabevan.base.device.communication.model.FirmwareUpdateImage
import com.quabevan.base.device.communication.model.FirmwareUpdateState
import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.communication.notification.core.DeviceNotificationSource
import com.quabevan.model.data.capabilities.Chipset

import kotlinx.coroutines.flow.Flow

interface BleConnection : DirectConnection, DeviceNotificationSource {

    /**
     * Without an argument, connect and reconnect both use CONNECT_TIMEOUT_MILLIS (20000 ms, i.e.
     * 20 s).
     */
    override suspend fun connect() = connect(CONNECT_TIMEOUT_MILLIS)

    override fun observeDeviceNotifications(sinceTimestamp: Long): Flow<DeviceNotification>

    override suspend fun reconnect() = reconnect(CONNECT_TIMEOUT_MILLIS)

    /**
     * [options] - next connection options.
     *  Setting [options] to null resets options to default ones.
     */
    fun setNextConnectOptions(options: BleConnectOptions?)

    /**
     * Transfers a firmware update to the connected device.
     *
     * @param firmwareImage the firmware image to transfer
     * @param chipset the device's chipset; optional
     * @return a flow of [FirmwareUpdateState] emissions describing the transfer
     */
    fun transferFirmwareUpdate(
        firmwareImage: FirmwareUpdateImage,
        chipset: Chipset? = null,
    ): Flow<FirmwareUpdateState>

    companion object {
        // Default timeout for connect() and reconnect() when the caller gives none: 20000 ms = 20
        // s.
        const val CONNECT_TIMEOUT_MILLIS: Long = 20000
    }
}
