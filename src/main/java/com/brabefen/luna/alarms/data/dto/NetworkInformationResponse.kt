/*
 * Holds network status parsed by Gson from JSON, with each property bound to its JSON key through
 * @SerializedName. It is Parcelable, so the whole snapshot can be passed between Android
 * components. Only primaryConnection, wifiStatus and ethernetStatus are nullable.
 */
package com.brabefen.luna.alarms.data.dto

import android.os.Parcelable
import com.brabefen.luna.alarms.deviceSettings.network.NetworkConnectionType
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class NetworkInformationResponse(
    @SerializedName("primaryConnection")
    val primaryConnection: NetworkConnectionType?,
    @SerializedName("ipAddress")
    val ipAddress: String,
    @SerializedName("subnetMask")
    val subnetMask: String,
    @SerializedName("gateway")
    val gateway: String,
    @SerializedName("dns")
    val dns: String,
    @SerializedName("wifiConfigured")
    val wifiConfigured: Boolean,
    @SerializedName("cellConfigured")
    val cellConfigured: Boolean,
    @SerializedName("wifiSsid")
    val wifiSsid: String,
    @SerializedName("wifiSignalLevel")
    val wifiSignalLevel: WifiSignalLevel,
    @SerializedName("wifiStatus")
    val wifiStatus: String? = null,
    @SerializedName("ethernetStatus")
    val ethernetStatus: String? = null,
    @SerializedName("gsmInfo")
    val gsmInfo: AlarmCellularInfo
): Parcelable
