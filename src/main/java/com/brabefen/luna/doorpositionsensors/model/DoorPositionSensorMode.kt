package com.brabefen.luna.doorpositionsensors.model

/** How the door position sensor detects the door: by tilt or by magnet. */
enum class DoorPositionSensorMode {
    TILT,
    MAGNET
}
