package com.brabefen.luna.wifi.setup.push.intf

import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.wifi.setup.model.impl.ConnectionCredentials
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import com.brabefen.luna.wifi.setup.push.error.ConnectionProvisioningErrorCode

/**
 * Service that will contain all the logic required to push connection credentials
 * to a device.
 */
interface DeviceConnectionSetupOrchestrator {

    /**
     * [Synchronously] Pushes the supplied [connectionCredentials] to the device specified by [deviceInfo].
     *
     * @param timeoutMs roughly how long to wait for first connection attempt before
     * returning a failure response.
     */
    fun pushConnectionCredentials(
        deviceInfo: DeviceInfo,
        connectionCredentials: ConnectionCredentials,
        timeoutMs: Int = 0,
    ): BasicOperationResult<Unit, ConnectionProvisioningErrorCode, Throwable>
}
