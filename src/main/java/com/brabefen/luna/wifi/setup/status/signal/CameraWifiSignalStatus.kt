/*
 * Rates a camera's Wi-Fi RSSI into a SignalQuality band, then maps that band to an icon id and a
 * string resource id for display. Every getter recomputes from mRssi, so the class holds no other
 * state.
 */
package com.brabefen.luna.wifi.setup.status.signal

import com.pelnetro.design.theme.Icons

/**
 * Wi-Fi signal status of a camera, rated from its RSSI.
 *
 * @param mRssi received signal strength indicator; 0 means unknown
 */
class CameraWifiSignalStatus(
    val mRssi: Int,
) : IConnectionSignalStrength {

    /**
     * VERY_POOR and POOR share the one-bar icon, and UNKNOWN gives null instead of an icon.
     */
    fun getIconId(): Int? {
        return when (signalQuality) {
            SignalQuality.VERY_POOR -> {
                Icons.WIFI_SIGNAL_1.resId
            }
            SignalQuality.POOR -> {
                Icons.WIFI_SIGNAL_1.resId
            }
            SignalQuality.OKAY -> {
                Icons.WIFI_SIGNAL_2.resId
            }
            SignalQuality.GOOD -> {
                Icons.WIFI_SIGNAL_3.resId
            }
            SignalQuality.UNKNOWN -> {
                null
            }
        }
    }

    // String resource ids
    fun getStringId(): Int {
        // Qualities share ids in pairs: the two weakest bands use one id, and OKAY and GOOD use
        // another.
        return when (signalQuality) {
            SignalQuality.VERY_POOR -> 2132088078
            SignalQuality.POOR -> 2132088078
            SignalQuality.OKAY -> 2132084967
            SignalQuality.GOOD -> 2132084967
            SignalQuality.UNKNOWN -> 2132087667
        }
    }

    override val signalQuality: SignalQuality
        get() = when {
            // Zero is tested first because it would otherwise pass the -55 check and read as GOOD.
            mRssi == 0 -> {
                SignalQuality.UNKNOWN
            }
            // Bands are checked from strongest down, so each covers the range above the next
            // threshold. For example, -60 fails >= -55 but passes >= -65 and is OKAY, -70 is POOR
            // and -71 is VERY_POOR.
            mRssi >= -55 -> {
                SignalQuality.GOOD
            }
            mRssi >= -65 -> {
                SignalQuality.OKAY
            }
            mRssi >= -70 -> {
                SignalQuality.POOR
            }
            else -> {
                SignalQuality.VERY_POOR
            }
        }

    override val signalStrength: Int
        get() = mRssi
}
