package com.brabefen.luna.windowactuators.model.setup

import com.google.gson.annotations.SerializedName

/** A window actuator system the user can add devices to: its hub, the hub's state and its house. */
data class WASystemData(
    @SerializedName("systemID") val systemId: String,
    @SerializedName("hubName") val hubName: String,
    @SerializedName("houseName") val houseName: String,
    @SerializedName("hubStatus") val hubStatus: WaHubStatus?,
)
