/*
 * Enumerates network connection types, each carrying a string resource id for its label. Gson maps
 * the matching JSON text to each constant through its SerializedName.
 */
package com.brabefen.luna.alarms.deviceSettings.network

import androidx.annotation.StringRes

import com.google.gson.annotations.SerializedName

enum class NetworkConnectionType(@StringRes val displayString: Int) {
    @SerializedName("ETHERNET")
    ETHERNET(R.string.networkConnectionTypeEthernet),

    @SerializedName("WIFI")
    WIFI(R.string.networkConnectionTypeWifi),

    @SerializedName("CELLULAR")
    CELLULAR(R.string.networkConnectionTypeCellular)
}
