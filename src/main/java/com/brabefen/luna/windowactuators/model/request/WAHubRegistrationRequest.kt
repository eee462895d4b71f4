package com.brabefen.luna.windowactuators.model.request

import com.google.gson.annotations.SerializedName

/** Registers a hub, found by its serial number, to a window actuator system. */
data class WAHubRegistrationRequest(
    @SerializedName("serialNumber") val serialNumber: String,
)
