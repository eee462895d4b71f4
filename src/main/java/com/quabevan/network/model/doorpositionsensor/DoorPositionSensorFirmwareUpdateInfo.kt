/*
 * Holds only the firmware version string that Gson reads from a "version" JSON key.
 */
package com.quabevan.network.model.doorpositionsensor

import com.google.gson.annotations.SerializedName

data class DoorPositionSensorFirmwareUpdateInfo(
    @SerializedName("version") val version: String
)
