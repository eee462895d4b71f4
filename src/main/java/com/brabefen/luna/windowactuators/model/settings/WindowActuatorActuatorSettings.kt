package com.brabefen.luna.windowactuators.model.settings

import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorStatusType
import com.google.gson.annotations.SerializedName

/** Settings and current state of one window actuator. */
data class WindowActuatorActuatorSettings(
    @SerializedName("actuatorName") val actuatorName: String = "",
    @SerializedName("currentState") val currentState: WindowActuatorStatusType? = null,
    @SerializedName("operations") val operations: List<WindowActuatorStatusType>? = null,
    @SerializedName("isOnline") val isOnline: Boolean = false,
    @SerializedName("zigbeeMacAddress") val zigbeeMacAddress: String = ""
)
