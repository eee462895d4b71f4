/*
 * Gson reads one actuator into this model, and two derived getters sit over its raw fields.
 */
package com.brabefen.luna.windowactuators.model.settings

import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorStatusType
import com.google.gson.annotations.SerializedName

/** A window actuator paired to the hub of a system, with the position it last reported. */
data class WindowActuatorActuator(
    @SerializedName("actuatorID") val ID: String = "",
    @SerializedName("systemID") val systemId: String = "",
    @SerializedName("name") val actuatorName: String = "",
    @SerializedName("location") val location: UniversalDeviceLocation? = null,
    @SerializedName("serialNumber") val serialNumber: String? = null,
    @SerializedName("online") val isOnline: Boolean = false,
    @SerializedName("currentState") val state: String? = null,
) {
    /**
     * Returns the same value as ID, the server's actuatorID, under a name that is not all
     * capitals.
     */
    val actuatorId: String
        get() = ID

    /**
     * Recomputed on each read. It is null when no state arrived; otherwise it matches by value or
     * name, ignoring case, so "Open25" and "OPEN_25" both give OPEN_25 and an unrecognized string
     * gives UNKNOWN.
     */
    val currentState: WindowActuatorStatusType?
        get() = state?.let { WindowActuatorStatusType.fromString(it) }
}
