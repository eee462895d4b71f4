package com.brabefen.luna.windowactuators.model

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.AAEDevice

/** A window actuator system: a hub with the actuators and remotes paired to it. */
class WindowActuatorSystem(
    var systemId: String = "",
    var houseId: String = "",
    private var name: String? = null,
    private var serial: String = "",
) : AAEDevice {

    override fun getID(): String = systemId

    override fun setID(id: String) {
        systemId = id
    }

    override fun getName(): String? = name

    override fun setName(name: String?) {
        this.name = name
    }

    override fun getSerial(): String = serial

    override fun setSerial(serial: String) {
        this.serial = serial
    }

    override fun getDeviceType(): AAEDeviceType = AAEDeviceType.WINDOW_ACTUATOR_SYSTEM

    override fun equals(other: Any?): Boolean = other is WindowActuatorSystem && other.systemId == systemId

    override fun hashCode(): Int = systemId.hashCode()
}
