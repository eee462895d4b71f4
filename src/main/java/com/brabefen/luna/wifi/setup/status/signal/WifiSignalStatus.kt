package com.brabefen.luna.wifi.setup.status.signal

/**
 * Wi-Fi signal status rated from its RSSI on the same scale as a camera's Wi-Fi signal.
 *
 * @param mRssi received signal strength indicator; 0 means unknown
 */
data class WifiSignalStatus(
    val mRssi: Int,
) : IConnectionSignalStrength {

    override val signalQuality: SignalQuality
        get() = CameraWifiSignalStatus(mRssi).signalQuality

    override val signalStrength: Int
        get() = mRssi
}
