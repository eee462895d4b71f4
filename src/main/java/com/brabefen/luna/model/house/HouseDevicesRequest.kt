/*
 * Gson request body holding a nullable HouseDeviceItem list under JSON key devices.
 */
package com.brabefen.luna.model.house

import com.google.gson.annotations.SerializedName

data class HouseDevicesRequest (
    @SerializedName("devices")
    val devices: List<HouseDeviceItem>?
)
