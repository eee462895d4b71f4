package com.brabefen.luna.alarms.model

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.AAEDevice

/** An alarm system's hub, the device a house's alarm runs on. */
class AlarmHub(
    var alarmId: String = "",
    var houseId: String = "",
    private var name: String? = null,
    private var serial: String = "",
) : AAEDevice {

    override fun getID(): String = alarmId

    override fun setID(id: String) {
        alarmId = id
    }

    override fun getName(): String? = name

    override fun setName(name: String?) {
        this.name = name
    }

    override fun getSerial(): String = serial

    override fun setSerial(serial: String) {
        this.serial = serial
    }

    override fun getDeviceType(): AAEDeviceType = AAEDeviceType.ALARM_HUB

    override fun equals(other: Any?): Boolean = other is AlarmHub && other.alarmId == alarmId

    override fun hashCode(): Int = alarmId.hashCode()
}
