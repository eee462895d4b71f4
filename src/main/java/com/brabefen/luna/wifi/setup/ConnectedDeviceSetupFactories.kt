/*
 * Two overloads build a DeviceInfo from a connected device, an optional lock and a token; the Lock
 * overload reduces to the lock-ID one.
 */
package com.brabefen.luna.wifi.setup

import com.brabefen.luna.model.Lock
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo

/** Builds the [DeviceInfo] of a device to provision. */
object ConnectedDeviceSetupFactories {

    /**
     * A null lock gives a null lock ID.
     */
    @JvmStatic
    fun newDeviceInfo(device: ConnectedDevice, lock: Lock?, authToken: String?): DeviceInfo =
        newDeviceInfo(device, lock?.id, authToken)

    @JvmStatic
    fun newDeviceInfo(device: ConnectedDevice, lockId: String?, authToken: String?): DeviceInfo =
        DeviceInfo(DeviceInfo.Identification(device, lockId), authToken)
}
