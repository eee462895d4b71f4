package com.brabefen.luna.doorpositionsensors.model

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.AAEDevice

/**
 * What every door position sensor is as a device: its device type, the type's name as the server
 * spells it, its id and its serial number. As an [AAEDevice] it is read only: its name is the
 * type's name, and its setters refuse.
 */
abstract class DoorPositionSensorDevice(
    @get:JvmName("sensorDeviceType") val deviceType: AAEDeviceType,
    val typeName: String,
    @get:JvmName("sensorId") val ID: String,
    open val serialNumber: String
) : AAEDevice {

    override fun getID(): String = ID

    override fun setID(id: String) = throw UnsupportedOperationException("A door position sensor's id is fixed")

    override fun getName(): String = typeName

    override fun setName(name: String) = throw UnsupportedOperationException("A door position sensor has no name of its own")

    override fun getSerial(): String = serialNumber

    override fun setSerial(serial: String) = throw UnsupportedOperationException("A door position sensor's serial number is fixed")

    override fun getDeviceType(): AAEDeviceType = deviceType
}
