package com.brabefen.luna.windowactuators.model.settings

import com.brabefen.luna.model.UniversalDeviceLocation
import com.google.gson.annotations.SerializedName

/**
 * A hub's settings page: its name, serial number, location, whether it is online, its home network
 * (Wi-Fi) and the address of its own access point, and its capabilities (the kind of hub).
 */
data class WindowActuatorHubSettings(
    @SerializedName("name") var hubName: String = "",
    @SerializedName("serialNumber") val serialNumber: String = "",
    @SerializedName("location") val location: UniversalDeviceLocation? = null,
    @SerializedName("online") val isOnline: Boolean = false,
    @SerializedName("wifiApMacAddress") val wifiApMacAddress: String? = null,
    @SerializedName("wifiInfo") val wifiInfo: WifiInfo? = null,
    @SerializedName("capabilities") val hubCapabilities: HubCapabilities? = null,
) {
    /** The home network the hub is on; strength is the signal's RSSI in dBm. */
    data class WifiInfo(
        @SerializedName("network") val network: String? = null,
        @SerializedName("strength") val strength: Int? = null,
        @SerializedName("ip") val ip: String? = null,
        @SerializedName("mac") val mac: String? = null,
        @SerializedName("gateway") val gateway: String? = null,
        @SerializedName("dns") val dns: String? = null,
    )

    /** The hub's kind (HubType's type string). */
    data class HubCapabilities(@SerializedName("type") val type: String? = null)
}
