package com.quabevan.ble2.callbacks

/**
 * The read result arrives as a nullable String rather than bytes.
 */
interface ReadCallback {
    /**
     * Called with data that was read
     * @param ret - read data
     */
    fun onData(ret: String?)
}
