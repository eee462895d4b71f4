/*
 * Gson model pairing a device ID with a universal device ID, both nullable.
 */
package com.brabefen.luna.model.house

import com.google.gson.annotations.SerializedName

data class HouseDeviceItem (
    @SerializedName("deviceID")
    val deviceId: String?,
    @SerializedName("universalDeviceID")
    val universalDeviceId: String?
)
