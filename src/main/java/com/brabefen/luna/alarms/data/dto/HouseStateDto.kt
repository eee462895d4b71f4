package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

/**
 * The state of each resource tracked in a house, as the house state endpoint returns it.
 */
data class HouseStateDto(
    @SerializedName("houseID") val houseId: String,
    @SerializedName("track") val track: List<HouseResourceResponse>,
)

data class HouseResourceResponse(
    @SerializedName("id") val id: String,
    @SerializedName("state") val state: StateResponse,
    @SerializedName("devices") val devices: List<ResourceDeviceResponse>,
    @SerializedName("insights") val insights: List<String>,
)
