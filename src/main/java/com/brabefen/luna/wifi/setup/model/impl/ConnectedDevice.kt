package com.brabefen.luna.wifi.setup.model.impl

import android.os.Parcelable
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import kotlinx.parcelize.Parcelize

/**
 * A device whose Wi-Fi is being provisioned, told apart by how the app reaches it locally: over BLE
 * (locks, bridges with BLE) or over the device's own Wi-Fi access point. It travels in intents and
 * navigation arguments, so it is Parcelable.
 */
sealed class ConnectedDevice : Parcelable {
    abstract val serialNumber: String
    abstract val id: String?
    abstract val bridgeId: String?
    abstract val associatedLockId: String?
    abstract val type: ConnectedDeviceType

    /** Reached over BLE; [mac] holds the device's serial number and [setupName] its id. */
    @Parcelize
    data class BleLocalWifiRemote(
        val mac: String,
        val setupName: String?,
        val peripheralId: String?,
        override val associatedLockId: String?,
        override val type: ConnectedDeviceType,
    ) : ConnectedDevice() {
        override val serialNumber: String get() = mac
        override val id: String? get() = setupName
        override val bridgeId: String? get() = peripheralId

        companion object {
            /** The form a lock's signal test uses: the lock id names both the device and its lock. */
            operator fun invoke(
                modelNumber: String?,
                serialNumber: String,
                bleMacAddress: String,
                lockId: String?,
                deviceType: ConnectedDeviceType,
            ): BleLocalWifiRemote = BleLocalWifiRemote(bleMacAddress, lockId, null, lockId, deviceType)
        }
    }

    /** Reached over its own Wi-Fi access point ([ssid], [bssid]). */
    @Parcelize
    data class WifiLocalWifiRemote(
        override val serialNumber: String,
        val deviceId: String?,
        override val bridgeId: String?,
        override val associatedLockId: String?,
        override val type: ConnectedDeviceType,
        val ssid: String,
        val bssid: String,
    ) : ConnectedDevice() {
        override val id: String? get() = deviceId
    }
}
