package com.brabefen.luna.windowactuators.model.setup

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** The devices the hub found in search mode, ready to be registered, each as the server sends it. */
data class RegistrableDevicesInfo(
    @SerializedName("devices") val devices: List<JsonObject>?,
)
