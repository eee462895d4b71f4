package com.brabefen.luna.doorpositionsensors.model

import com.google.gson.annotations.SerializedName

/**
 * A door position sensor as the server returns it from doorpositionsensors/{id}. The battery level
 * comes as a raw number.
 */
data class DoorPositionSensorResponse(
    @SerializedName("_id") val doorPositionSensorId: String,
    @SerializedName("serialNumber") val serialNumber: String,
    @SerializedName("lockID") val lockID: String,
    @SerializedName("houseID") val houseID: String,
    @SerializedName("location") val location: String?,
    @SerializedName("currentFirmwareVersion") val currentFirmwareVersion: String?,
    @SerializedName("batteryRaw") val batteryRaw: Int
)
