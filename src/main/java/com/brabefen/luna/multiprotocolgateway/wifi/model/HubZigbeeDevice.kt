package com.brabefen.luna.multiprotocolgateway.wifi.model

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.AAEDevice

/** A device paired to the hub over Zigbee (a window actuator or a remote), as the hub's device lists show it. */
class HubZigbeeDevice(
    private var id: String,
    private var name: String,
    private var serial: String,
    private val deviceType: AAEDeviceType
) : AAEDevice {
    override fun getID(): String = id

    override fun setID(id: String) {
        this.id = id
    }

    override fun getName(): String = name

    override fun setName(name: String) {
        this.name = name
    }

    override fun getSerial(): String = serial

    override fun setSerial(serial: String) {
        this.serial = serial
    }

    override fun getDeviceType(): AAEDeviceType = deviceType
}
