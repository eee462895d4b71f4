package com.brabefen.luna.windowactuators.model.dashboard

import com.google.gson.annotations.SerializedName

/**
 * Window positions and states as the cloud reports them (currentState / actuatorStatus); value is
 * the server's string for the state, and the name Gson reads and writes for it.
 */
enum class WindowActuatorStatusType(val value: String) {
    @SerializedName("open") OPEN("open"),
    @SerializedName("close") CLOSE("close"),
    @SerializedName("half") HALF("half"),
    @SerializedName("vent") VENT("vent"),
    @SerializedName("mixed") MIXED("mixed"),
    @SerializedName("error") ERROR("error"),
    @SerializedName("obstructed") OBSTRUCTED("obstructed"),
    @SerializedName("closed") CLOSED("closed"),
    @SerializedName("open25") OPEN_25("open25"),
    @SerializedName("oneThird") ONE_THIRD("oneThird"),
    @SerializedName("twoThirds") TWO_THIRDS("twoThirds"),
    @SerializedName("open75") OPEN_75("open75"),
    @SerializedName("flat") FLAT("flat"),
    @SerializedName("blocked") BLOCKED("blocked"),
    @SerializedName("closing") CLOSING("closing"),
    @SerializedName("opening") OPENING("opening"),
    @SerializedName("stoppedMidpoint") STOPPED_MIDPOINT("stoppedMidpoint"),
    @SerializedName("unknown") UNKNOWN("unknown");

    companion object {
        /** Unknown or missing values map to UNKNOWN. */
        @JvmStatic
        fun fromString(value: String?): WindowActuatorStatusType =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) || it.name.equals(value, ignoreCase = true) }
                ?: UNKNOWN
    }
}
