package com.brabefen.luna.system.credential.transportMode

import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.model.Lock
import com.brabefen.luna.utils.AuResult

/**
 * How a credential change reaches a lock: over Bluetooth on a connection the mode holds, through the
 * lock's bridge or hub ("Connect"), or Seamless, either of the two in the order of preference.
 */
sealed class TransportMode {

    /** Bluetooth only, over [BLEConnection]. */
    data class BLEOnly(val BLEConnection: ManagedLockConnection) : TransportMode()

    /** Bluetooth over a connection that someone else holds open: this mode opens none. */
    object BLEWeakReference : TransportMode()

    /** Through the bridge or hub only. */
    object ConnectOnly : TransportMode()

    sealed class Seamless(val BLEConnection: ManagedLockConnection) : TransportMode() {
        val connection: ManagedLockConnection get() = BLEConnection

        class PreferConnect(BLEConnection: ManagedLockConnection) : Seamless(BLEConnection)

        class PreferBLE(BLEConnection: ManagedLockConnection) : Seamless(BLEConnection)
    }

    /** The modes that reach the lock over Bluetooth. */
    fun isBleTransportMode(): Boolean = this is BLEOnly || this is BLEWeakReference || this is Seamless.PreferBLE

    /** The modes that reach the lock through its bridge or hub. */
    fun isConnectTransport(): Boolean = this is ConnectOnly || this is Seamless.PreferConnect

    /** The modes that hold their own Bluetooth connection. */
    fun isBleStrongReference(): Boolean = this is BLEOnly || this is Seamless.PreferBLE

    /** Opens (or reuses) this mode's Bluetooth connection to [lock]; true once it stands. */
    suspend fun shouldUseBleConnection(lock: Lock): Boolean = when (this) {
        is BLEOnly -> BLEConnection.open(lock) is AuResult.Success<*>
        is Seamless.PreferBLE -> BLEConnection.open(lock) is AuResult.Success<*>
        else -> false
    }
}
