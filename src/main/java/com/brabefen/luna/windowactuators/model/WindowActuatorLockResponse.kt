package com.brabefen.luna.windowactuators.model

import com.google.gson.annotations.SerializedName

/** A lock connected to a window actuator system. */
data class WindowActuatorLockResponse(
    @SerializedName("serialNumber") val serialNumber: String? = null,
)
