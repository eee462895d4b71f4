package com.brabefen.luna.doorpositionsensors.ota.view

/** Which step of the sensor firmware update failed; [value] is its segment in the ERROR route. */
enum class DoorPositionSensorFirmwareUpdateErrorType(val value: String) {
    CHECK_FAILED("CHECK_FAILED"),
    UPDATE_FAILED("UPDATE_FAILED");

    companion object {
        /** The type named by a route segment; an unknown one counts as a failed check. */
        fun fromValue(value: String?): DoorPositionSensorFirmwareUpdateErrorType =
            entries.firstOrNull { it.value == value } ?: CHECK_FAILED
    }
}
