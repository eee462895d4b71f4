package com.brabefen.luna.wifi.setup.push.intf

import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.wifi.setup.model.impl.ConnectionCredentials
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import com.brabefen.luna.wifi.setup.push.error.PushCredentialErrorCode

/** An open connection to a device, made by a [DeviceConnectionDelegate]. */
interface DeviceConnectionInterface {

    /** Hands [connectionCredentials] to the device over this connection. */
    fun pushCredentials(
        deviceInfo: DeviceInfo,
        deviceDiscoveryInfo: DiscoveryInfo,
        connectionCredentials: ConnectionCredentials,
    ): BasicOperationResult<Unit, PushCredentialErrorCode, Throwable>

    /** Closes the connection; answers whether it did. */
    fun disconnect(): Boolean
}
