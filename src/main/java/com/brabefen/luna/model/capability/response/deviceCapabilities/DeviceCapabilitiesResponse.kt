package com.brabefen.luna.model.capability.response.deviceCapabilities

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** The cloud's answer to a capabilities query: one object per kind of device asked about. */
data class DeviceCapabilitiesResponse(
    @SerializedName("lock") val lock: JsonObject? = null,
    @SerializedName("keypad") val keypad: JsonObject? = null,
    @SerializedName("bridge") val bridge: JsonObject? = null
)
