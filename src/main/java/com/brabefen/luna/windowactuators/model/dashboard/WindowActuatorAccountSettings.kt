package com.brabefen.luna.windowactuators.model.dashboard

import com.google.gson.annotations.SerializedName

/** The user's settings of a window actuator system; otaUpdateIndicator is "on" or "off". */
data class WindowActuatorAccountSettings(
    @SerializedName("otaUpdateIndicator") val otaUpdateIndicator: String? = null,
)
