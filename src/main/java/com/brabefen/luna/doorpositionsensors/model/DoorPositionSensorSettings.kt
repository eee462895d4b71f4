package com.brabefen.luna.doorpositionsensors.model

import com.google.gson.annotations.SerializedName

/** The sensor's settings as the app shows and sends them (its opening mode). */
data class DoorPositionSensorSettings(
    @SerializedName("mode") val mode: DoorPositionSensorMode
)
