package com.brabefen.luna.doorpositionsensors.model

/** The sensor's battery as the server reports it: its level (percent) and its state as text. */
data class DoorPositionSensorBatteryInfoResponse(
    val level: Int,
    val state: String
) {
    companion object {
        /** The band a battery level falls in. */
        fun getBatteryState(level: Int): DoorPositionSensorBatteryState = when {
            level < 10 -> DoorPositionSensorBatteryState.VERY_LOW
            level < 30 -> DoorPositionSensorBatteryState.LOW
            level < 70 -> DoorPositionSensorBatteryState.MEDIUM
            else -> DoorPositionSensorBatteryState.FULL
        }
    }
}
