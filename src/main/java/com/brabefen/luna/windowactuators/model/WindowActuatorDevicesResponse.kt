package com.brabefen.luna.windowactuators.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** The devices of a window actuator system, each as the server sends it. */
data class WindowActuatorDevicesResponse(
    @SerializedName("hubs") val hubs: List<JsonObject>?,
    @SerializedName("actuators") val actuators: List<JsonObject>?,
    @SerializedName("remotes") val remotes: List<JsonObject>?,
)
