package com.brabefen.luna.wifi.setup.push.impl.ble

import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.BasicOperationResult

import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import com.brabefen.luna.wifi.setup.push.error.DeviceDiscoveryErrorCode
import com.brabefen.luna.wifi.setup.push.error.DeviceStateArchiverErrorCode
import com.brabefen.luna.wifi.setup.push.error.DeviceStateUnarchiverErrorCode
import com.brabefen.luna.wifi.setup.push.intf.DeviceDiscoveryAgent
import com.brabefen.luna.wifi.setup.push.intf.DeviceStateArchiver
import com.brabefen.luna.wifi.setup.push.intf.DiscoveryInfo

/** Finds the lock a device is reached through: the device's lock as the app keeps it. */
class NonSdkBleLockDiscoveryAgent(private val lockRepository: LockRepository) : DeviceDiscoveryAgent {
    override fun discover(deviceInfo: DeviceInfo): BasicOperationResult<DiscoveryInfo, DeviceDiscoveryErrorCode, Throwable> {
        val lockId = deviceInfo.identification.lockId ?: deviceInfo.identification.device.associatedLockId
        val lock = lockRepository.lockFromDB(lockId)
            ?: return BasicOperationResult(DeviceDiscoveryErrorCode.DEVICE_NOT_FOUND, IllegalStateException("No lock $lockId"))
        return BasicOperationResult(NonSdkBleLockDiscoveryInfo(lock))
    }
}

/** Over Bluetooth the phone keeps its own network, so there is nothing to save or restore. */
class NonSdkBleStateArchiver : DeviceStateArchiver {
    override fun saveState(outState: MutableMap<String, Any?>) =
        BasicOperationResult<Unit, DeviceStateArchiverErrorCode, Throwable>(Unit)

    override fun restoreState(inState: Map<String, Any?>) =
        BasicOperationResult<Unit, DeviceStateUnarchiverErrorCode, Throwable>(Unit)
}
