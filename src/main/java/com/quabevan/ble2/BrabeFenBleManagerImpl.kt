/*
 * Wraps the Nordic BleManager around a device whose services must match one of several candidate
 * ServiceUUID sets. setUUIDs has to be called first. isRequiredServiceSupported then picks the
 * first set whose every pair resolves and fills the characteristics map. initialize walks that
 * map, setting write types and routing notifications and indications to dataCallback by service
 * type. read, write and setMtu enqueue requests whose completions go to the caller's callbacks,
 * using the single handler thread held in the companion.
 */
package com.quabevan.ble2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.quabevan.ble2.callbacks.DataCallback
import com.quabevan.ble2.callbacks.MtuCallback
import com.quabevan.ble2.callbacks.ReadCallback
import com.quabevan.ble2.callbacks.WriteCallback
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.callback.DataReceivedCallback
import no.nordicsemi.android.ble.data.Data

@Deprecated("Use Ble-3")
internal class BrabeFenBleManagerImpl(context: Context): BleManager(context, handler) {

    /**
     * Holds the matched set's pairs in insertion order, so initialize configures them in the order
     * the set lists them; it is cleared before each candidate set is tried.
     */
    private val characteristics = LinkedHashMap<ServiceUUID.ServicePair, BluetoothGattCharacteristic>()
    /**
     * Stored by isRequiredServiceSupported whether or not a set matched; read and write look
     * characteristics up through it.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Must be set via setUUIDs before the service check runs, or reading this lateinit throws.
     */
    private lateinit var uuids: Array<ServiceUUID>
    /**
     * Assigned only when a candidate set fully matches; reading services before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var uuid: ServiceUUID
    val services: ServiceUUID get() = uuid
    /**
     * Receives data from the handlers installed in initialize; while null, incoming data is
     * dropped.
     */
    var dataCallback: DataCallback? = null

    fun setUUIDs(uuids: Array<ServiceUUID>) {
        this.uuids = uuids
    }

    /**
     * Runs after the service check, so characteristics holds only the matched set's pairs. READ,
     * SECURE_READ and the OTA types get callbacks and enqueue both notification and indication
     * enables. WRITE and the OTA types get WRITE_TYPE_NO_RESPONSE, and SECURE_WRITE gets
     * WRITE_TYPE_DEFAULT.
     */
    override fun initialize() {
        super.initialize()
        for (entry in characteristics) {
            val (key, characteristic) = entry
            when (key.serviceType) {
                ServiceUUID.ServiceType.WRITE -> {
                    // set write type for non-secure services
                    characteristic.writeType = WRITE_TYPE_NO_RESPONSE
                }

                ServiceUUID.ServiceType.READ -> {
                    // set callback to non secure characteristics
                    val dataReceivedCallback = DataReceivedCallback { device, data ->
                        dispatchRead(this, key, device, data)
                    }
                    // The same handler serves notifications and indications, so data reaches
                    // dispatchRead whichever mode the peripheral uses.
                    setNotificationCallback(characteristic).with(dataReceivedCallback)
                    setIndicationCallback(characteristic).with(dataReceivedCallback)

                    // enable notification
                    enableNotifications(characteristic).enqueue()
                    enableIndications(characteristic).enqueue()
                }

                ServiceUUID.ServiceType.SECURE_WRITE -> {
                    // set write type for secure services
                    characteristic.writeType = WRITE_TYPE_DEFAULT
                }

                ServiceUUID.ServiceType.SECURE_READ -> {
                    // set callback to secure characteristics
                    val dataReceivedCallback = DataReceivedCallback { device, data ->
                        dispatchSecurityRead(this, key, device, data)
                    }
                    setNotificationCallback(characteristic).with(dataReceivedCallback)
                    setIndicationCallback(characteristic).with(dataReceivedCallback)

                    // enable notification
                    enableNotifications(characteristic).enqueue()
                    enableIndications(characteristic).enqueue()
                }

                ServiceUUID.ServiceType.OTA_COMM -> {
                    // set callback to ota comm characteristics
                    val dataReceivedCallback = DataReceivedCallback { device, data ->
                        dispatchOtaComm(this, key, device, data)
                    }
                    setNotificationCallback(characteristic).with(dataReceivedCallback)
                    setIndicationCallback(characteristic).with(dataReceivedCallback)

                    // enable notification
                    enableNotifications(characteristic).enqueue()
                    enableIndications(characteristic).enqueue()

                    // set write type for ota comm
                    characteristic.writeType = WRITE_TYPE_NO_RESPONSE
                }

                ServiceUUID.ServiceType.OTA_DATA -> {
                    // set callback to ota data characteristics
                    val dataReceivedCallback = DataReceivedCallback { device, data ->
                        dispatchOtaData(this, key, device, data)
                    }
                    setNotificationCallback(characteristic).with(dataReceivedCallback)
                    setIndicationCallback(characteristic).with(dataReceivedCallback)

                    // enable notification
                    enableNotifications(characteristic).enqueue()
                    enableIndications(characteristic).enqueue()

                    // set write type for ota data
                    characteristic.writeType = WRITE_TYPE_NO_RESPONSE
                }
            }
        }
    }

    /**
     * Tries the candidate sets in array order and keeps the first full match. Example: with sets A
     * and B, if A names a characteristic the device lacks, first throws NoSuchElementException.
     * The catch then skips A, and B is tried against a freshly cleared map.
     */
    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        var supported = false
        for (serviceUUID in uuids) {
            this.characteristics.clear()
            try {
                // every pair must be present, otherwise first() throws and the next uuid set is tried
                serviceUUID.servicePairs.forEach { pair ->
                    this.characteristics[pair] = gatt.services.first { it.uuid == pair.service }.characteristics
                            .first { it.uuid == pair.characteristic }
                }

                // A set with no pairs leaves the map empty, so it never counts as supported.
                if (this.characteristics.isNotEmpty()) {
                    this.uuid = serviceUUID
                    supported = true
                    break
                }
            } catch (e: NoSuchElementException) {
            }
        }
        this.gatt = gatt
        return supported
    }

    fun read(servicePair: ServiceUUID.ServicePair,
             readCallback: ReadCallback) {
        // Resolves the characteristic anew from gatt on each call instead of using the
        // characteristics map. A missing service makes first throw NoSuchElementException, while a
        // missing characteristic yields null.
        gatt?.services
                ?.first { it.uuid == servicePair.service }
                ?.characteristics
                ?.firstOrNull { it.uuid == servicePair.characteristic }
                .let {
                    // The result reaches readCallback through deliverRead as a string, not raw
                    // bytes.
                    readCharacteristic(it).with { device, data ->
                        deliverRead(readCallback, device, data)
                    }.enqueue()
                }
    }

    fun write(servicePair: ServiceUUID.ServicePair, txPacket: ByteArray,
              writeCallback: WriteCallback) {
        gatt?.services
                ?.first { it.uuid == servicePair.service }
                ?.characteristics
                ?.firstOrNull { it.uuid == servicePair.characteristic }
                .let {
                    // Always writes with WRITE_TYPE_DEFAULT, whatever write type initialize set on
                    // the characteristic. Completion reaches the caller only as onSent.
                    writeCharacteristic(it, txPacket, WRITE_TYPE_DEFAULT).with { device, data ->
                        deliverWriteComplete(writeCallback, device, data)
                    }.enqueue()
                }
    }

    fun setMtu(mtu: Int, mtuCallback: MtuCallback) {
        // The callback gets the MTU value the Nordic request reports, which is passed on
        // unchanged.
        requestMtu(mtu).with { device, mtu ->
            deliverMtu(mtuCallback, device, mtu)
        }.enqueue()
    }

    companion object {

        /**
         * Built once when the companion loads; its looper runs the manager callbacks of all
         * instances.
         */
        private val handler = Handler(HandlerThread("BrabeFenBleManager").apply { start() }.looper)

        /**
         * The dispatch helpers take the instance explicitly and forward only the service pair and
         * raw bytes; the device argument is ignored.
         */
        private fun dispatchRead(impl: BrabeFenBleManagerImpl,
                                 servicePair: ServiceUUID.ServicePair,
                                 device: BluetoothDevice,
                                 data: Data) {
            impl.dataCallback?.onReadDate(servicePair, data.value)
        }

        private fun dispatchSecurityRead(impl: BrabeFenBleManagerImpl,
                                         servicePair: ServiceUUID.ServicePair,
                                         device: BluetoothDevice,
                                         data: Data) {
            impl.dataCallback?.onSecurityReadDate(servicePair, data.value)
        }

        private fun dispatchOtaComm(impl: BrabeFenBleManagerImpl,
                                    servicePair: ServiceUUID.ServicePair,
                                    device: BluetoothDevice,
                                    data: Data) {
            impl.dataCallback?.onOtaComm(servicePair, data.value)
        }

        private fun dispatchOtaData(impl: BrabeFenBleManagerImpl,
                                    servicePair: ServiceUUID.ServicePair,
                                    device: BluetoothDevice,
                                    data: Data) {
            impl.dataCallback?.onOtaData(servicePair, data.value)
        }

        private fun deliverRead(readCallback: ReadCallback,
                                device: BluetoothDevice,
                                data: Data) {
            // Decodes the value from offset 0 as a string.
            readCallback.onData(data.getStringValue(0))
        }

        private fun deliverMtu(mtuCallback: MtuCallback,
                               device: BluetoothDevice,
                               mtu: Int) {
            mtuCallback.onMtu(mtu)
        }

        private fun deliverWriteComplete(writeCallback: WriteCallback,
                                         device: BluetoothDevice,
                                         data: Data) {
            // The sent data and device are ignored; only completion is signalled.
            writeCallback.onSent()
        }
    }
}
