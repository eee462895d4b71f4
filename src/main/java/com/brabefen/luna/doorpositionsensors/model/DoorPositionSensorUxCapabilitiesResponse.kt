package com.brabefen.luna.doorpositionsensors.model

import com.quabevan.model.data.capabilities.BatteryLevelVisualization

/** How the sensor's battery is shown: as its state's text or as a level, and whether with a level icon. */
data class DoorPositionSensorUxCapabilitiesResponse(
    val batteryLevelVisualization: BatteryLevelVisualization? = null,
    val showBatteryLevelIcon: Boolean = false
)
