package com.brabefen.luna.windowactuators.model.ota

import com.google.gson.annotations.SerializedName

/** A device that has a firmware update available. */
data class OtaAvailableDevice(
    @SerializedName("deviceName") val deviceName: String = ""
)
