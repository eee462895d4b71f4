/*
 * Opens a BLE connection to one device and gets it ready to exchange commands. A successful
 * connection starts service discovery. The device's characteristics then have their notifications
 * switched on one at a time, each descriptor write starting from the callback of the previous one.
 * Only after that is the handle published in gatt and discovered completed, which is what connect
 * waits for. A disconnect or a missing service fails discovered instead. write clears the answers
 * still queued, so whatever arrives in answers next belongs to the new command.
 */
package com.brabefen.ble2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import com.august.ble2.exceptions.BluetoothException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout

/**
 * The GATT side that the lock and keypad links share: [connect] reaches [device] and finds its services, where
 * [notifying] names the characteristics whose notifications the link reads (null when the device lacks a service
 * it needs, [what]); each notification, from either form of the callback, waits in [answers] for the command it
 * answers.
 */
@SuppressLint("MissingPermission")
class GattLink(
    private val context: Context,
    private val peripheralId: String,
    private val device: BluetoothDevice,
    private val what: String,
    private val notifying: (BluetoothGatt) -> List<BluetoothGattCharacteristic>?,
) {
    /**
     * Unlimited capacity means trySend from the Bluetooth callbacks never fails for lack of room.
     */
    val answers = Channel<Pair<UUID, ByteArray>>(Channel.UNLIMITED)
    /**
     * The first outcome sticks, whether success from enableNext or failure from a disconnect or a
     * missing service; later completions are ignored.
     */
    private val discovered = CompletableDeferred<Unit>()

    /** The connection, while it is open and its services are found. */
    @Volatile
    var gatt: BluetoothGatt? = null
        /**
         * Set only once every notification descriptor has been tried, and cleared on disconnect or
         * close, so a non-null value means notifications are on.
         */
        private set

    /**
     * Holds the handle from connectGatt before discovery finishes, so close can release it even
     * while gatt is still null.
     */
    @Volatile
    private var opened: BluetoothGatt? = null

    /**
     * The standard Client Characteristic Configuration descriptor, which switches a
     * characteristic's notifications or indications on at the device.
     */
    private val clientConfig = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * Characteristics still waiting for their descriptor write; enableNext takes them one by one.
     */
    private val pending = ArrayDeque<BluetoothGattCharacteristic>()

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when {
                // A connected state with a non-success status falls through to the failure branch
                // below.
                newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS -> gatt.discoverServices()
                newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS -> {
                    this@GattLink.gatt = null
                    discovered.completeExceptionally(BluetoothException("$peripheralId disconnected ($status)"))
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // A failed discovery is treated the same as a device that lacks a needed service.
            val characteristics = if (status == BluetoothGatt.GATT_SUCCESS) notifying(gatt) else null
            if (characteristics == null) {
                discovered.completeExceptionally(BluetoothException("$peripheralId has no $what"))
                return
            }
            // This only enables delivery on the phone; the descriptor writes that follow tell the
            // device to send.
            characteristics.forEach { gatt.setCharacteristicNotification(it, true) }
            pending.clear()
            pending.addAll(characteristics)
            enableNext(gatt)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Any status moves on, so a rejected descriptor write does not stall the chain.
            if (descriptor.uuid == clientConfig) enableNext(gatt)
        }

        private fun enableNext(gatt: BluetoothGatt) {
            val characteristic = pending.removeFirstOrNull()
            if (characteristic == null) {
                this@GattLink.gatt = gatt
                discovered.complete(Unit)
                return
            }
            // A characteristic without the descriptor is skipped, and the next one is tried at
            // once.
            val descriptor = characteristic.getDescriptor(clientConfig) ?: return enableNext(gatt)
            // Indications are used when the characteristic offers them; otherwise plain
            // notifications.
            val value = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            } else {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }
            val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = value
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
            // A write that never started brings no onDescriptorWrite, so the chain continues here
            // instead.
            if (!started) enableNext(gatt)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            answers.trySend(characteristic.uuid to value)
        }

        @Deprecated("Before Android 13 the value comes on the characteristic")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The older form is used only before Android 13; newer releases deliver the value
            // through the three-argument form.
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) answers.trySend(characteristic.uuid to characteristic.value)
        }
    }

    /** Connects and waits for the services, within [timeoutMillis]; throws when the device can't be used. */
    suspend fun connect(timeoutMillis: Long) {
        // The timeout covers both connecting and discovery. If it expires, the handle stays in
        // opened until close.
        withTimeout(timeoutMillis) {
            opened = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            discovered.await()
        }
    }

    fun close() {
        opened?.run {
            disconnect()
            close()
        }
        opened = null
        gatt = null
    }

    /** Drops the answers still waiting, then writes [bytes] to [characteristic]; false when the write was not taken. */
    fun write(characteristic: BluetoothGattCharacteristic, bytes: ByteArray): Boolean {
        // Without a ready connection, nothing is written.
        val link = gatt ?: return false
        // Drains stale notifications so the caller's next receive is the answer to this write.
        while (answers.tryReceive().isSuccess) Unit
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            link.writeCharacteristic(characteristic, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = bytes
            @Suppress("DEPRECATION")
            link.writeCharacteristic(characteristic)
        }
    }
}
