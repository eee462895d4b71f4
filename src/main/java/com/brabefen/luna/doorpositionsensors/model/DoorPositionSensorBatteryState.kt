package com.brabefen.luna.doorpositionsensors.model

/** Battery level bands of the sensor. */
enum class DoorPositionSensorBatteryState {
    VERY_LOW,
    LOW,
    MEDIUM,
    FULL
}
