/*
 * Holds a door position sensor firmware-update reply, read by Gson from its updateInfo JSON field.
 */
package com.quabevan.network.model.doorpositionsensor

import com.google.gson.annotations.SerializedName

data class DoorPositionSensorFirmwareUpdateResponse (
    @SerializedName("updateInfo") val updateInfo: DoorPositionSensorFirmwareUpdateInfo
)
