package com.quabevan.ble2

/**
 * What the SDK knows about one lock before it connects: its Bluetooth address and the offline
 * handshake key (with its slot).
 */
class LockInfo(val lockId: String) {

    /** Kinds of lock, chosen when connecting: the app's own. */
    typealias LockType = com.brabefen.ble2.LockInfo.LockType

    private var bluetoothAddress: String? = null
    private var handshakeKey: String? = null
    private var handshakeKeyIndex: Int = NO_HANDSHAKE_KEY

    fun getBluetoothAddress(): String? = bluetoothAddress

    fun setBluetoothAddress(address: String?) {
        bluetoothAddress = address
    }

    fun getHandshakeKey(): String? = handshakeKey

    fun getHandshakeKeyIndex(): Int = handshakeKeyIndex

    fun setHandshakeKey(key: String?, index: Int) {
        handshakeKey = key
        handshakeKeyIndex = if (key == null) NO_HANDSHAKE_KEY else index
    }

    companion object {
        const val NO_HANDSHAKE_KEY = -1
    }
}
