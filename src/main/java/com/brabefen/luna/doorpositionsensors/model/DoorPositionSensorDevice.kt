package com.brabefen.luna.doorpositionsensors.model

import com.brabefen.luna.commons.model.AAEDeviceType

/**
 * What every door position sensor is as a device: its device type, the type's name as the server
 * spells it, its id and its serial number.
 */
abstract class DoorPositionSensorDevice(
    val deviceType: AAEDeviceType,
    val typeName: String,
    val ID: String,
    open val serialNumber: String
)
