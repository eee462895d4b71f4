package com.brabefen.luna.model.capability

import com.google.gson.annotations.SerializedName

/** What a bridge can do, as the "bridge" part of the capabilities answer gives it. */
data class BridgeCapabilities(
    /** How many locks the bridge can serve at once. */
    @SerializedName("numberOfDevicesSupported") val numberOfDevicesSupported: Int = 1,
    @SerializedName("wifiFrequencies") val wifiFrequencies: List<WiFiFrequency>? = null,
) {
    fun support5GHZ(): Boolean = wifiFrequencies?.contains(WiFiFrequency.WLAN_5_0) == true
}
