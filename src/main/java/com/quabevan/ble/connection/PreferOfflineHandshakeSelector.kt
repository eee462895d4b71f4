/*
 * Applies a fixed handshake policy: lockId is ignored, so every lock gets the PreferOffline
 * handshake type.
 */
package com.quabevan.ble.connection

import com.quabevan.ble2.BrabeFenEncryption

/**
 * [BrabeFenEncryption.HandshakeSelector] that always returns
 * [BrabeFenEncryption.HandshakeType.PreferOffline].
 */
class PreferOfflineHandshakeSelector : BrabeFenEncryption.HandshakeSelector {
    override fun getHandshakeStrategy(lockId: String): BrabeFenEncryption.HandshakeType {
        return BrabeFenEncryption.HandshakeType.PreferOffline
    }
}
