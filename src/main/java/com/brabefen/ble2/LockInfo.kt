package com.brabefen.ble2

import com.august.ble2.exceptions.BluetoothException
import com.brabefen.luna.model.capability.LockCapabilities

/**
 * What the app knows about one lock before it connects: its Bluetooth address and the offline
 * handshake key (with its slot) that opens a session without the server.
 */
open class LockInfo(val lockId: String) {

    /** Kinds of lock, chosen when connecting and reported in metrics. */
    enum class LockType {
        Unknown,
        Europa,
    }

    private var bluetoothAddress: String? = null
    private var handshakeKey: ByteArray? = null
    private var handshakeKeyIndex: Int = NO_HANDSHAKE_KEY
    private var handshakeKeySynced = false

    fun getBluetoothAddress(): String? = bluetoothAddress

    fun setBluetoothAddress(address: String?) {
        bluetoothAddress = address
    }

    fun getHandshakeKey(): ByteArray? = handshakeKey

    /** The slot of the handshake key, or [NO_HANDSHAKE_KEY] when none is set. */
    fun getHandshakeKeyIndex(): Int = handshakeKeyIndex

    fun setHandshakeKey(key: ByteArray?, index: Int) {
        handshakeKey = key
        handshakeKeyIndex = if (key == null) NO_HANDSHAKE_KEY else index
    }

    fun clearHandshakeKey() = setHandshakeKey(null, NO_HANDSHAKE_KEY)

    fun isHandshakeKeySynced(): Boolean = handshakeKeySynced

    fun setHandshakeKeySynced(synced: Boolean) {
        handshakeKeySynced = synced
    }

    /** Takes in what the lock of [lockType] reports over [connection] now, waiting for its answer. */
    @Throws(BluetoothException::class)
    fun refreshAndWait(
        connection: BrabeFenBluetoothManager.GenericBluetoothConnection,
        lockType: LockType,
        capabilities: LockCapabilities?,
    ) = connection.readLockInfo(this, lockType, capabilities)

    companion object {
        const val NO_HANDSHAKE_KEY = -1
    }
}
