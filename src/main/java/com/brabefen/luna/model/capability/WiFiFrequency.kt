package com.brabefen.luna.model.capability

import com.google.gson.annotations.SerializedName

/** A Wi-Fi band a device can join. */
enum class WiFiFrequency {
    @SerializedName("2.4")
    WLAN_2_4,

    @SerializedName("5.0")
    WLAN_5_0,
}
