package com.quabevan.base.device.communication.model

/** The connection type. */
public enum class ConnectionType(public val caption: String) {
    /**
     * The caption matches the constant name.
     */
    BLE("BLE"),
}
