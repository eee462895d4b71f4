package com.brabefen.luna.windowactuators.model.settings

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.UniversalDeviceLocation
import com.google.gson.annotations.SerializedName

/**
 * The hub of a window actuator system; the defaults stand for no hub yet. A device of the house (the settings tab
 * lists it); the getters of ID and serial carry other JVM names, since the device interface's getters are implemented
 * below.
 */
data class WindowActuatorHub(
    @get:JvmName("hubID") @set:JvmName("hubID") @SerializedName("hubID") var ID: String = "",
    @SerializedName("systemID") val systemId: String = "",
    @SerializedName("name") var hubName: String = "",
    @SerializedName("location") val location: UniversalDeviceLocation? = null,
    @SerializedName("serialNumber") var serialNumber: String? = null,
    @SerializedName("online") val isOnline: Boolean? = null,
) : AAEDevice {
    val hubId: String
        get() = ID

    /** The hub's serial number, empty when the cloud gave none. */
    val serial: String
        @JvmName("hubSerial") get() = serialNumber.orEmpty()

    override fun getID(): String = ID

    override fun setID(id: String) {
        ID = id
    }

    override fun getName(): String = hubName

    override fun setName(name: String) {
        hubName = name
    }

    override fun getSerial(): String = serial

    override fun setSerial(serial: String) {
        serialNumber = serial
    }

    override fun getDeviceType(): AAEDeviceType = AAEDeviceType.WINDOW_ACTUATOR_HUB
}
