/*
 * Request body that links a door position sensor to a lock and house, with JSON field names fixed
 * by SerializedName.
 */
package com.brabefen.luna.doorpositionsensors.model

import com.google.gson.annotations.SerializedName

data class AssociateDoorPositionSensorWithDeviceRequest(
    @SerializedName("lockID"       ) val lockID       : String,
    @SerializedName("serialNumber" ) val serialNumber : String,
    @SerializedName("houseID"      ) val houseID      : String,
    @SerializedName("location"     ) val location     : String,
    @SerializedName("settings"     ) val settings     : DoorPositionSensorSettings

)
