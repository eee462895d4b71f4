package com.brabefen.luna.windowactuators.model

import com.google.gson.annotations.SerializedName

/** A lock connected to a window actuator system, with the signal strength (dBm) the hub last had from it. */
data class WindowActuatorLockResponse(
    @SerializedName("serialNumber") val serialNumber: String? = null,
    @SerializedName("rssi") val rssi: Int? = null,
)
