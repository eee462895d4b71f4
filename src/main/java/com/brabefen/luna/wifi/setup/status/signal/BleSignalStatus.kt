package com.brabefen.luna.wifi.setup.status.signal

/**
 * Signal status of a BLE connection, rated the same way as a Wi-Fi signal.
 *
 * @param mRssi received signal strength indicator
 */
data class BleSignalStatus(
    val mRssi: Int,
) : IConnectionSignalStrength {
    /**
     * Quality and strength come from WifiSignalStatus, so a BLE RSSI is rated like Wi-Fi.
     */
    private val wifiStatus = WifiSignalStatus(mRssi)

    override val signalQuality: SignalQuality
        get() = wifiStatus.signalQuality

    override val signalStrength: Int
        get() = wifiStatus.signalStrength
}
