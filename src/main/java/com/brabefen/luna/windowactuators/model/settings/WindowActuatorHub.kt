package com.brabefen.luna.windowactuators.model.settings

import com.brabefen.luna.model.UniversalDeviceLocation
import com.google.gson.annotations.SerializedName

/** The hub of a window actuator system; the defaults stand for no hub yet. */
data class WindowActuatorHub(
    @SerializedName("hubID") val ID: String = "",
    @SerializedName("systemID") val systemId: String = "",
    @SerializedName("name") val hubName: String = "",
    @SerializedName("location") val location: UniversalDeviceLocation? = null,
    @SerializedName("serialNumber") val serialNumber: String? = null,
    @SerializedName("online") val isOnline: Boolean? = null,
) {
    val hubId: String
        get() = ID

    /** The hub's serial number, empty when the cloud gave none. */
    val serial: String
        get() = serialNumber.orEmpty()
}
