package com.brabefen.luna.doorpositionsensors.ota.view

/** Which step of the sensor firmware update failed. */
enum class DoorPositionSensorFirmwareUpdateErrorType {
    CHECK_FAILED,
    UPDATE_FAILED
}
