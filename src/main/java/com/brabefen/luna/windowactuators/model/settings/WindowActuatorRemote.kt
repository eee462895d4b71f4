/*
 * Holds one remote as the server's JSON and the device store give it. Gson maps the JSON keys
 * through @SerializedName. The remote repository keys its stored rows by ID.
 */
package com.brabefen.luna.windowactuators.model.settings

import com.brabefen.luna.model.UniversalDeviceLocation
import com.google.gson.annotations.SerializedName

/** A remote paired to the hub of a window actuator system. */
data class WindowActuatorRemote(
    @SerializedName("remoteID") val ID: String = "",
    @SerializedName("systemID") val systemId: String = "",
    @SerializedName("name") val remoteName: String = "",
    @SerializedName("location") val location: UniversalDeviceLocation? = null,
    @SerializedName("serialNumber") val serialNumber: String? = null,
    @SerializedName("online") val isOnline: Boolean = false,
) {
    /**
     * Reads ID, the field Gson fills from remoteID. It gives callers a camel-case name for the
     * same value.
     */
    val remoteId: String
        get() = ID
}
