package com.quabevan.ble2.callbacks

/**
 * Signals only that a packet went out and carries no payload or status.
 */
interface WriteCallback {
    /**
     * Called when the phone sends a packet to the target lock.
     */
    fun onSent()
}
