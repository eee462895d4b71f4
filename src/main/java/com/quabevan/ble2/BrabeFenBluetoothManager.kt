package com.quabevan.ble2

/**
 * The device library's name for the app's Bluetooth manager: the same manager, its connections and
 * their callbacks.
 */
class BrabeFenBluetoothManager private constructor() {

    typealias GetConnectionCallback = com.brabefen.ble2.BrabeFenBluetoothManager.GetConnectionCallback
    typealias GenericBluetoothConnection = com.brabefen.ble2.BrabeFenBluetoothManager.GenericBluetoothConnection
    typealias GetConnectionError = com.brabefen.ble2.BrabeFenBluetoothManager.GetConnectionError
    typealias ConnectionOptions = com.brabefen.ble2.BrabeFenBluetoothManager.ConnectionOptions
    typealias GetConnectionOptions = com.brabefen.ble2.BrabeFenBluetoothManager.GetConnectionOptions

    companion object {
        @JvmStatic
        fun getInstance(): com.brabefen.ble2.BrabeFenBluetoothManager = com.brabefen.ble2.BrabeFenBluetoothManager.getInstance()
    }
}
