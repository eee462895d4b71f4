/*
 * Wi-Fi bands that Gson maps from the JSON strings "2.4" and "5.0".
 */
package com.quabevan.model.data.capabilities

import com.google.gson.annotations.SerializedName

enum class WifiFrequency {
    @SerializedName("2.4")
    WLAN_2_4,
    @SerializedName("5.0")
    WLAN_5_0
}
