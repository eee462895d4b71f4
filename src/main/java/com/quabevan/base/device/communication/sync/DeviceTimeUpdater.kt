/*
 * Reports a device time and host time pair for the daemon's device id to its remote data
 * repository when invoked.
 */
package com.quabevan.base.device.communication.sync

internal class DeviceTimeUpdater(
    private val daemon: LockSyncDaemon,
    private val deviceTime: Long,
    private val hostTime: Long
) {
    suspend operator fun invoke() {
        daemon.remoteDataRepo.putDidUpdateDeviceTime(
            daemon.deviceId,
            deviceTime,
            hostTime
        )
    }
}
