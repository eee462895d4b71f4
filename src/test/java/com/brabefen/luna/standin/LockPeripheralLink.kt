package com.brabefen.luna.standin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.august.ble2.proto.AugustLockCommConstants
import org.robolectric.Shadows.shadowOf

/**
 * Puts the lock stand-in behind a device Robolectric's Bluetooth hands out: a GATT link the app opens
 * to [device] connects, offers the lock service, and each packet written to it is answered by [peer]
 * as a notification on the channel's read characteristic.
 */
object LockPeripheralLink {

    fun attach(device: BluetoothDevice, peer: LockPeripheralStandIn) {
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val shadow = shadowOf(gatt)
            val app = shadow.gattCallback
            val uuids = AugustLockCommConstants.ServiceUuids.V1
            val service = BluetoothGattService(uuids.service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            listOf(uuids.readCharacteristic, uuids.writeCharacteristic, uuids.securityReadCharacteristic, uuids.securityWriteCharacteristic)
                .forEach {
                    service.addCharacteristic(
                        BluetoothGattCharacteristic(
                            it,
                            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            BluetoothGattCharacteristic.PERMISSION_WRITE,
                        )
                    )
                }
            shadow.addDiscoverableService(service)
            shadow.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                    app.onConnectionStateChange(gatt, status, newState)

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

                override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                    val security = characteristic.uuid == uuids.securityWriteCharacteristic
                    @Suppress("DEPRECATION")
                    val answer = peer.receive(security, characteristic.value)
                    val from = service.getCharacteristic(if (security) uuids.securityReadCharacteristic else uuids.readCharacteristic)
                    app.onCharacteristicChanged(gatt, from, answer)
                }
            })
            shadow.notifyConnection(device.address)
        }
    }

    /**
     * Adds the lock [lockId] to the cloud stand-in, as its setup does (with its [serial] and [houseId] when given), so
     * its online handshake is answered.
     */
    fun knownToCloud(cloud: CloudApiRule, lockId: String, serial: String? = null, houseId: String? = null) {
        val post = java.net.URL(cloud.baseUrl() + "locks").openConnection() as java.net.HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.setRequestProperty("Content-Type", "application/json")
        val lock = org.json.JSONObject().put("LockID", lockId).put("LockName", "Front")
        serial?.let { lock.put("SerialNumber", it) }
        houseId?.let { lock.put("HouseID", it) }
        post.outputStream.use { it.write(lock.toString().toByteArray()) }
        check(post.responseCode == 200) { "the cloud stand-in refused lock $lockId" }
    }

    /** Two locks in reach: the stand-ins of the lock a screen is [opened] for and of the [other]; [scan] answers each scan with both. */
    class TwoLocks(val opened: LockPeripheralStandIn, val other: LockPeripheralStandIn, val scan: () -> Unit)

    /**
     * The locks [opened] (with its [serial] when given) and [other], both known to the cloud stand-in (in [houseId] when given)
     * and both in reach of the app's Bluetooth, turned on with its permission. Each lock's address is made from its id, so
     * each test's locks have their own.
     */
    fun twoLocksInReach(cloud: CloudApiRule, opened: String, other: String, houseId: String? = null, serial: String? = null): TwoLocks {
        val manager = com.brabefen.ble2.BrabeFenBluetoothManager.getInstance()
        shadowOf(com.brabefen.luna.Luna.getApp()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        knownToCloud(cloud, opened, serial, houseId)
        knownToCloud(cloud, other, houseId = houseId)
        val address = { id: String -> id.hashCode().let { "00:11:22:%02X:%02X:%02X".format(it shr 16 and 0xff, it shr 8 and 0xff, it and 0xff) } }
        val (openedLock, otherLock) = LockPeripheralStandIn() to LockPeripheralStandIn()
        val scanOpened = com.brabefen.luna.scanAnswering(manager, address(opened), opened, openedLock)
        val scanOther = com.brabefen.luna.scanAnswering(manager, address(other), other, otherLock)
        return TwoLocks(openedLock, otherLock) { scanOther(); scanOpened() }
    }
}
