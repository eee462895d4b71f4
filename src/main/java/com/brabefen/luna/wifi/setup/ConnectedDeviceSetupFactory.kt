/*
 * Hands out the parts of Wi-Fi provisioning for one DeviceInfo: its identified device decides
 * which state archiver, discovery agent and connection delegate make up the orchestrator, and
 * which signal-strength collector reads the device's report through its lock. The injected lock
 * repository and API client are shared by all pieces built here, while the Android context is
 * passed in per orchestrator.
 */
package com.brabefen.luna.wifi.setup

import android.content.Context
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.ThrownOperationResult
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import com.brabefen.luna.wifi.setup.push.BaseDeviceConnectionSetupOrchestrator
import com.brabefen.luna.wifi.setup.push.impl.ap.BridgeAPConnectionDelegate
import com.brabefen.luna.wifi.setup.push.impl.ap.BridgeAPDiscoveryAgent
import com.brabefen.luna.wifi.setup.push.impl.ap.LegacyWifiStateArchiver
import com.brabefen.luna.wifi.setup.push.impl.ap.MarsBridgeConnectionInterfaceFactory
import com.brabefen.luna.wifi.setup.push.impl.ble.NonSdkBleDeviceConnectionDelegate
import com.brabefen.luna.wifi.setup.push.impl.ble.NonSdkBleLockDiscoveryAgent
import com.brabefen.luna.wifi.setup.push.impl.ble.NonSdkBleStateArchiver
import com.brabefen.luna.wifi.setup.push.intf.DeviceConnectionSetupOrchestrator
import com.brabefen.luna.wifi.setup.status.signal.ISignalStrengthCollector
import com.brabefen.luna.wifi.setup.status.signal.SignalStrengthCollectors
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Puts together the Wi-Fi provisioning pieces for a device: a device reached over Bluetooth gets its
 * credentials through its lock's link, a bridge reached over its own access point through the bridge's API.
 */
@Singleton
class ConnectedDeviceSetupFactory @Inject constructor(
    private val lockRepository: LockRepository,
    private val api: BrabeFenAPIClientWrapper,
) {

    /**
     * DeviceInfo made here never carries an auth token.
     */
    fun newDeviceInfo(device: ConnectedDevice, lockId: String?): DeviceInfo =
        ConnectedDeviceSetupFactories.newDeviceInfo(device, lockId, null)

    /**
     * Used as an expression without else, the when must cover every ConnectedDevice kind, so a new
     * kind needs a branch here; each call builds new pieces, none shared with earlier
     * orchestrators.
     */
    fun newWifiSetupOrchestrator(context: Context, deviceInfo: DeviceInfo): DeviceConnectionSetupOrchestrator =
        when (deviceInfo.identification.device) {
            is ConnectedDevice.BleLocalWifiRemote -> BaseDeviceConnectionSetupOrchestrator(
                NonSdkBleStateArchiver(),
                NonSdkBleLockDiscoveryAgent(lockRepository),
                NonSdkBleDeviceConnectionDelegate(),
            )
            is ConnectedDevice.WifiLocalWifiRemote -> BaseDeviceConnectionSetupOrchestrator(
                LegacyWifiStateArchiver(context),
                BridgeAPDiscoveryAgent(api),
                BridgeAPConnectionDelegate(context, MarsBridgeConnectionInterfaceFactory()),
            )
        }

    /** A bridge (VENUS) reports both its Wi-Fi and its Bluetooth signal to the lock, a lock's Wi-Fi module only Wi-Fi. */
    fun newSignalStrengthCollector(deviceInfo: DeviceInfo): ISignalStrengthCollector {
        val device = deviceInfo.identification.device
        // The lock ID in the identification wins and the device's associated lock is the fallback,
        // e.g. a null lockId with associatedLockId "L1" looks up "L1".
        val lockId = deviceInfo.identification.lockId ?: device.associatedLockId
        // A lock missing from the local database gives a collector whose every collect fails with
        // an IllegalStateException naming the ID, rather than an exception here.
        val lock = lockRepository.lockFromDB(lockId)
            ?: return object : ISignalStrengthCollector {
                override fun collect() = ThrownOperationResult<Map<com.brabefen.luna.wifi.setup.status.signal.ConnectionType,
                    com.brabefen.luna.wifi.setup.status.signal.IConnectionSignalStrength>>(IllegalStateException("No lock $lockId"))
            }
        // Exhaustive over VENUS and LOCK; both collectors work through the API client for the lock
        // found above.
        return when (device.type) {
            ConnectedDeviceType.VENUS -> SignalStrengthCollectors.VenusSignalStrengthCollector(api, lock)
            ConnectedDeviceType.LOCK -> SignalStrengthCollectors.TitanSignalStrengthCollector(api, lock)
        }
    }
}
