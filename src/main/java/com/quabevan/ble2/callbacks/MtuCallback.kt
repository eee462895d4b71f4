package com.quabevan.ble2.callbacks

/**
 * Listener for changes to the connection's maximum transmission unit.
 */
interface MtuCallback {
    /**
     * Indicates a maximum transmission unit size change status
     * @param mtu The mtu of the connection
     */
    fun onMtu(mtu: Int)
}
