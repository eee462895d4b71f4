package com.brabefen.luna.standin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import com.august.ble2.proto.keypad.KeypadConstants
import com.brabefen.ble2.BrabeFenBluetoothManager
import org.robolectric.Shadows.shadowOf

/**
 * Puts the keypad stand-in behind a device Robolectric's Bluetooth hands out: a GATT link the app opens to [device]
 * connects, offers the keypad's secure and OTA services, and each packet written to them is answered by [peer] as a
 * notification (on the secure read characteristic, or the OTA command one).
 */
object KeypadPeripheralLink {

    fun attach(device: BluetoothDevice, peer: KeypadPeripheralStandIn) = attach(device, peer::receive)

    /** The same link for another device in the keypad protocol's layout (a door sensor): [receive] answers each packet. */
    fun attach(device: BluetoothDevice, receive: (java.util.UUID, ByteArray) -> ByteArray) {
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val shadow = shadowOf(gatt)
            val app = shadow.gattCallback
            fun service(uuid: java.util.UUID, vararg characteristics: java.util.UUID) =
                BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                    characteristics.forEach {
                        addCharacteristic(BluetoothGattCharacteristic(it,
                            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            BluetoothGattCharacteristic.PERMISSION_WRITE))
                    }
                }
            val secure = service(KeypadConstants.Uuids.secureService,
                KeypadConstants.Uuids.secureReadCharacteristic, KeypadConstants.Uuids.secureWriteCharacteristic)
            val ota = service(KeypadConstants.Uuids.otaService,
                KeypadConstants.Uuids.otaCommandCharacteristic, KeypadConstants.Uuids.otaDataCharacteristic)
            shadow.addDiscoverableService(secure)
            shadow.addDiscoverableService(ota)
            shadow.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                    app.onConnectionStateChange(gatt, status, newState)

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

                override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                    @Suppress("DEPRECATION")
                    val answer = receive(characteristic.uuid, characteristic.value)
                    val from = if (characteristic.uuid == KeypadConstants.Uuids.secureWriteCharacteristic) {
                        secure.getCharacteristic(KeypadConstants.Uuids.secureReadCharacteristic)
                    } else {
                        ota.getCharacteristic(KeypadConstants.Uuids.otaCommandCharacteristic)
                    }
                    app.onCharacteristicChanged(gatt, from, answer)
                }
            })
            shadow.notifyConnection(device.address)
        }
    }

    /** A waitUntil step: while Bluetooth is on, the keypad [serial] at [address] answers each scan running, [peer] behind its link. */
    fun scanAnswering(manager: BrabeFenBluetoothManager, address: String, serial: String, peer: KeypadPeripheralStandIn): () -> Unit =
        scanAnswering(manager, address, serial, peer::receive)

    /** The same step for another device in the keypad protocol's layout (a door sensor): [receive] answers each packet. */
    fun scanAnswering(manager: BrabeFenBluetoothManager, address: String, serial: String, receive: (java.util.UUID, ByteArray) -> ByteArray): () -> Unit = {
        val adapter = manager.bluetoothAdapter!!
        if (adapter.isEnabled) {
            val device = adapter.getRemoteDevice(address).also { shadowOf(it).setName(serial) }
            attach(device, receive)
            @Suppress("DEPRECATION")
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(0, ScanResult(device, null, -50, 0)) }
        }
    }
}
