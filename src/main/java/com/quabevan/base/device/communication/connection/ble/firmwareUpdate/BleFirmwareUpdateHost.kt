package com.quabevan.base.device.communication.connection.ble.firmwareUpdate

import android.bluetooth.BluetoothGattCharacteristic

import com.quabevan.base.device.communication.DeviceStats
import com.quabevan.base.device.model.FirmwareVersion
import com.quabevan.base.device.model.PeripheralType
import com.quabevan.model.data.capabilities.Capabilities

import no.nordicsemi.android.ble.MtuRequest
import no.nordicsemi.android.ble.WriteRequest

/**
 * Provides the device-specific I/O a [BleFirmwareUpdateTask] needs to drive a firmware update over BLE.
 */
interface BleFirmwareUpdateHost {

    /** OTA command characteristic. */
    val otaCommandCharacteristic: BluetoothGattCharacteristic?

    /** OTA data characteristic. */
    val otaDataCharacteristic: BluetoothGattCharacteristic?

    val deviceType: PeripheralType

    /**
     * Null when unknown; requireSerialNumber() throws IllegalStateException instead of returning
     * null.
     */
    val serialNumber: String?

    val deviceStats: DeviceStats

    /**
     * Suspends, so it can only be called from a coroutine; the result may be null.
     */
    suspend fun getDeviceCapabilities(): Capabilities?

    /** Returns the installed firmware version, if known. */
    fun getFirmwareVersion(): FirmwareVersion?

    /**
     * Writes [data] to [characteristic] and returns the [WriteRequest].
     */
    fun writeCharacteristic(
        characteristic: BluetoothGattCharacteristic?,
        data: ByteArray?,
        writeType: Int,
    ): WriteRequest

    /**
     * The peer may agree on a smaller MTU than mtu, so the negotiated value can be lower.
     */
    fun requestMtu(mtu: Int): MtuRequest
}
