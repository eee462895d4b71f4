package com.brabefen.ble2

import android.bluetooth.BluetoothDevice

/**
 * A lock, keypad or door position sensor seen in a BLE scan. A lock advertises its id as its name, a
 * keypad and a door position sensor their serial numbers. Results sort by signal strength, the nearest first, then by address.
 */
class BrabeFenScanResult(
    @JvmField val device: BluetoothDevice,
    val rssi: Int,
    val lockId: String?,
    val keypadSerialNumber: String?,
    val doorPositionSensorSerialNumber: String? = null,
) : Comparable<BrabeFenScanResult> {

    override fun compareTo(other: BrabeFenScanResult): Int =
        compareValuesBy(this, other, { -it.rssi }, { it.device.address })

    override fun equals(other: Any?): Boolean =
        other is BrabeFenScanResult && other.device.address == device.address

    override fun hashCode(): Int = device.address.hashCode()

    override fun toString(): String = "BrabeFenScanResult(${device.address}, rssi=$rssi)"
}
