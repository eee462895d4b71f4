package com.quabevan.base.device.communication.connection.ble.firmwareUpdate

import com.quabevan.base.device.communication.connection.ble.BleOtaChannel
import com.quabevan.base.device.communication.model.FirmwareUpdateState

import java.io.InputStream

import kotlinx.coroutines.flow.Flow

/**
 * A task that drives an over-the-air firmware update of a BLE-connected device.
 *
 * Successful OTA writes are reported via [onOtaPacketWritten], and OTA-channel
 * notifications are forwarded through [onOtaNotificationDataReceived].
 */
interface BleFirmwareUpdateTask {

    /**
     * Performs the firmware update of the device using the given image.
     * @param firmwareImage The firmware image as an [InputStream].
     * @param imageSize The size of the firmware image in bytes.
     * @return A [Flow] that emits [FirmwareUpdateState] updates during the update process.
     */
    fun transferFirmwareImage(
        firmwareImage: InputStream,
        imageSize: Int,
    ): Flow<FirmwareUpdateState>

    /**
     * Invoked once a GATT write of an OTA packet has succeeded.
     *
     * @param packetSize The number of bytes that were written.
     * @param channel The OTA channel the write was performed on.
     */
    fun onOtaPacketWritten(packetSize: Int, channel: BleOtaChannel) = Unit

    /**
     * Invoked when the device sends OTA-related data back.
     */
    suspend fun onOtaNotificationDataReceived(data: ByteArray, channel: BleOtaChannel) = Unit
}
