/*
 * Rates RSSI readings through CameraWifiSignalStatus at each boundary: 0 is UNKNOWN, -55 GOOD, -56
 * to -65 OKAY, -66 to -70 POOR, and -71 VERY_POOR. BleSignalStatus must rate a reading the same
 * way.
 */
package com.brabefen.luna.wifi.setup.status.signal

import org.junit.Assert.assertEquals
import org.junit.Test

class SignalStatusTest {

    @Test
    fun ratesRssiWithInclusiveBoundsAndZeroAsUnknown() {
        val ratings = listOf(0, -55, -56, -65, -66, -70, -71).map { CameraWifiSignalStatus(it).signalQuality }
        assertEquals(
            listOf(SignalQuality.UNKNOWN, SignalQuality.GOOD, SignalQuality.OKAY, SignalQuality.OKAY,
                SignalQuality.POOR, SignalQuality.POOR, SignalQuality.VERY_POOR),
            ratings
        )
    }

    @Test
    fun bleReadingIsRatedLikeWifi() {
        // -68 falls in the -66 to -70 band, the same band that gives POOR for Wi-Fi.
        assertEquals(SignalQuality.POOR, BleSignalStatus(-68).signalQuality)
    }
}
