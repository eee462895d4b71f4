package com.brabefen.luna.wifi.setup.push.impl.ap

import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo
import com.brabefen.luna.wifi.setup.push.error.DeviceDiscoveryErrorCode
import com.brabefen.luna.wifi.setup.push.intf.DeviceDiscoveryAgent
import com.brabefen.luna.wifi.setup.push.intf.DiscoveryInfo
import com.brabefen.luna.wifi.setup.push.intf.getBridgePublicKey

/** A bridge reached over its own access point ([ssid], [bssid]), with the public key the cloud keeps for it, if any. */
data class BridgeAPDiscoveryInfo(
    val ssid: String,
    val bssid: String?,
    val publicKey: PublicKeyData?,
) : DiscoveryInfo

/** Finds a bridge's access point (as the device names it) and fetches the bridge's public key from the cloud. */
class BridgeAPDiscoveryAgent(private val api: BrabeFenAPIClientWrapper) : DeviceDiscoveryAgent {
    override fun discover(deviceInfo: DeviceInfo): BasicOperationResult<DiscoveryInfo, DeviceDiscoveryErrorCode, Throwable> {
        val device = deviceInfo.identification.device as? ConnectedDevice.WifiLocalWifiRemote
            ?: return BasicOperationResult(
                DeviceDiscoveryErrorCode.ILLEGAL_ARGUMENT,
                IllegalArgumentException("Not reached over an access point: ${deviceInfo.identification.device}")
            )
        return BasicOperationResult(BridgeAPDiscoveryInfo(device.ssid, device.bssid, getBridgePublicKey(deviceInfo, api)))
    }
}
