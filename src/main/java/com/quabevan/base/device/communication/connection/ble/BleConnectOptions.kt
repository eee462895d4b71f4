package com.quabevan.base.device.communication.connection.ble

import com.quabevan.base.device.model.AccessLevel

/**
 * BLE-specific connect options.
 *
 * These options control offline access type and key update behavior.
 */
data class BleConnectOptions(val preferredAccessLevel: AccessLevel? = null, val forceOfflineKeyUpdate: Boolean? = null) {
    /**
     * DEFAULT leaves both fields null, meaning no preference. It is one shared instance.
     */
    companion object {
        /** Default [BleConnectOptions] with no preferences set. */
        val DEFAULT = BleConnectOptions()
    }
}
