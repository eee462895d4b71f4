/*
 * Gson wrapper for the devices array, null when the key is missing.
 */
package com.brabefen.luna.main.house.favorite.model

import com.google.gson.annotations.SerializedName

data class HouseDevicesResponse(
    @SerializedName("devices") val devices: List<HouseDevice>?
)
