package com.brabefen.luna.doorpositionsensors.model

import com.quabevan.network.model.doorpositionsensor.DoorPositionSensorEntity

/** The sensor's settings as the server sends them with the sensor (its opening mode). */
typealias DoorPositionSensorSettings = DoorPositionSensorEntity.DoorPositionSensorSettings
