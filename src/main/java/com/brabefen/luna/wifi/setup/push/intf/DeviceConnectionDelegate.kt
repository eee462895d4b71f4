package com.brabefen.luna.wifi.setup.push.intf

import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import com.brabefen.luna.wifi.setup.push.error.DeviceConnectionErrorCode
import com.brabefen.luna.wifi.setup.push.error.DeviceDisconnectionErrorCode

/**
 * Represents the contract for any Networking Operations required to connect and disconnect
 * to the supplied device.
 *
 * Note: Currently only synchronously operations defined as a delegate dependency are supported.
 */
interface DeviceConnectionDelegate {

    /**
     * Initiates a connection for the supplied [deviceInfo].
     *
     * @param deviceInfo contextual device data
     * @param discoveryInfo contains all data needed to identify/connect to the device
     * @param timeoutMs roughly how long to wait for first connection attempt before
     * returning a failure response.
     *
     * @return success wrapper holding an active [DeviceConnectionInterface] w/device info, or a failure with error code.
     */
    @Throws(InterruptedException::class)
    fun connect(
        deviceInfo: DeviceInfo,
        discoveryInfo: DiscoveryInfo,
        timeoutMs: Int = 0,
    ): BasicOperationResult<DeviceConnectionInterface, DeviceConnectionErrorCode, Throwable>

    /**
     * Disconnects from the given device.
     *
     * @param connectionInterface the connection that should be torn down. This should come
     * from the successful response of calling [DeviceConnectionDelegate.connect].
     *
     * @param deviceInfo contextual device data
     * @param discoveryInfo contains all data needed to identify/connect to the device
     *
     * @return failure response or success response w/ Unit (nothing - meaning no data)
     */
    fun disconnect(
        deviceInfo: DeviceInfo,
        discoveryInfo: DiscoveryInfo,
        connectionInterface: DeviceConnectionInterface,
    ): BasicOperationResult<Unit, DeviceDisconnectionErrorCode, Throwable>

}
