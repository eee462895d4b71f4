package com.brabefen.luna.doorpositionsensors.model

/** Why resetting the sensor failed. */
enum class DoorPositionSensorResetErrorType {
    NO_CONNECTION,
    ERROR
}
