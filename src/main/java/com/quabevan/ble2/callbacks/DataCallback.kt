package com.quabevan.ble2.callbacks

import com.quabevan.ble2.ServiceUUID

/**
 * Data is routed by channel type: insecure read, secure read, OTA comm or OTA data. Both
 * servicePair and data are nullable, so implementations must handle null for either.
 */
interface DataCallback {
    /**
     * Called when data is received from the lock.
     * @param servicePair The service pair representative of the characteristic
     * @param data The data sent from the device
     */
    fun onReadDate(servicePair: ServiceUUID.ServicePair?, data: ByteArray?)

    /**
     * Called when data is received from the lock using secure mode
     * @param servicePair The service pair representative of the characteristic
     * @param data The data from the device
     */
    fun onSecurityReadDate(servicePair: ServiceUUID.ServicePair?, data: ByteArray?)

    /**
     * Called when the firmware ota communication channel has new data
     * @param servicePair The service pair representative of the characteristic
     * @param data The  data sent from the device
     */
    fun onOtaComm(servicePair: ServiceUUID.ServicePair?, data: ByteArray?)

    /**
     * Called when the firmware ota data channel has new data
     * @param servicePair The service pair representative of the characteristic
     * @param data The  data sent from the device
     */
    fun onOtaData(servicePair: ServiceUUID.ServicePair?, data: ByteArray?)
}
