package com.brabefen.luna.windowactuators.model.dashboard

/**
 * Window positions and states as the cloud reports them (currentState / actuatorStatus); value is
 * the server's string for the state.
 */
enum class WindowActuatorStatusType(val value: String) {
    OPEN("open"),
    CLOSE("close"),
    HALF("half"),
    VENT("vent"),
    MIXED("mixed"),
    ERROR("error"),
    OBSTRUCTED("obstructed"),
    CLOSED("closed"),
    OPEN_25("open25"),
    ONE_THIRD("oneThird"),
    TWO_THIRDS("twoThirds"),
    OPEN_75("open75"),
    FLAT("flat"),
    BLOCKED("blocked"),
    CLOSING("closing"),
    OPENING("opening"),
    STOPPED_MIDPOINT("stoppedMidpoint"),
    UNKNOWN("unknown");

    companion object {
        /** Unknown or missing values map to UNKNOWN. */
        @JvmStatic
        fun fromString(value: String?): WindowActuatorStatusType =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) || it.name.equals(value, ignoreCase = true) }
                ?: UNKNOWN
    }
}
