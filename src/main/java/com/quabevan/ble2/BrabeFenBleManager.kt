/*
 * Declares a deprecated BLE connection contract. The caller connects to an address with candidate
 * ServiceUUID sets, a connect callback and a data callback. Reads, writes and MTU requests then
 * target a ServiceUUID.ServicePair and report back through their own callbacks. It also exposes
 * power state, a scanner, connection state and the matched service set.
 */
package com.quabevan.ble2

import com.quabevan.ble.BrabeFenBleScanner
import com.quabevan.ble2.callbacks.ConnectCallback
import com.quabevan.ble2.callbacks.DataCallback
import com.quabevan.ble2.callbacks.MtuCallback
import com.quabevan.ble2.callbacks.ReadCallback
import com.quabevan.ble2.callbacks.WriteCallback

@Suppress("UNUSED")
@Deprecated("Use Ble-3")
interface BrabeFenBleManager {

    fun connect(bluetoothAddress: String, uuids: Array<ServiceUUID>,
                connectCallback: ConnectCallback, dataCallback: DataCallback)

    fun disconnect()

    fun disable()

    fun enable()

    fun write(characteristic: ServiceUUID.ServicePair, txPacket: ByteArray,
              writeCallback: WriteCallback)

    fun read(servicePair: ServiceUUID.ServicePair, readCallback: ReadCallback)

    fun setMtu(mtu: Int, mtuCallback: MtuCallback)

    val on: Boolean


    val brabeFenBleScanner: BrabeFenBleScanner

    val state: State

    val services: ServiceUUID

    enum class State {
        UNKNOWN,
        CONNECTED,
        DISCONNECTED
    }

}
