/*
 * Models a Wi-Fi scan reply: a generation number plus the list of networks the device reports.
 */
package com.brabefen.luna.cameras.wifiprovisioning

import com.google.gson.annotations.SerializedName

data class EagleWifiScanResult(
    @SerializedName("generation") val generation: Int,
    @SerializedName("result") val result: List<EagleWifi>
) {
    /**
     * Frequency and signal strength arrive as strings, not numbers.
     */
    data class EagleWifi(
        @SerializedName("bssid") val bssid: String,
        @SerializedName("ssid") val ssid: String,
        @SerializedName("freq") val freq: String,
        @SerializedName("rssi") val rssi: String
    )
}
