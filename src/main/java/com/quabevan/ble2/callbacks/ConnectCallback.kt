package com.quabevan.ble2.callbacks

/**
 * Reports connection changes: connected, disconnected, or a failed connect attempt.
 */
interface ConnectCallback {
    /**
     * callback when connected
     */
    fun connected()
    fun disconnected()

    /**
     * callback when connect fail
     */
    fun fail()
}
