package com.brabefen.luna.doorpositionsensors.model

import com.google.gson.annotations.SerializedName

/**
 * How the door position sensor detects the door: by tilt or by magnet. Sent to the cloud as the sensor's mode
 * code (2 tilt, 1 magnet), the code the sensor library reads back.
 */
enum class DoorPositionSensorMode {
    @SerializedName("2")
    TILT,

    @SerializedName("1")
    MAGNET
}
