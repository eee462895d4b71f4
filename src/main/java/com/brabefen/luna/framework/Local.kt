package com.brabefen.luna.framework

/** The phone's store of a kind of device capabilities, keyed by device. */
interface Local<T : Any> {
    fun saveDeviceCapabilities(deviceID: String, capabilities: T)

    fun getDeviceCapabilities(deviceID: String?): T?

    /** Looks up by universal device id first, then by serial. */
    fun getDeviceCapabilities(udID: String?, serialID: String?): T?

    fun deleteCapabilities(deviceID: String)
}
