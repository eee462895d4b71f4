package com.brabefen.luna.doorpositionsensors.model

/** Why the sensor setup stopped. */
enum class DoorPositionSensorSetupErrorType {
    SETUP_ERROR,
    NO_DEVICES_FOUND,
    MULTIPLE_DEVICES_FOUND
}
