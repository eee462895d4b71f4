/*
 * Gson request body that registers a device by serial number, location and name under a list of
 * area IDs.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class AddDeviceToAlarmRequest(
    @SerializedName("areaIDs")
    val areaIds: List<String>,
    @SerializedName("deviceSerialNumber")
    val deviceSerialNumber: String,
    @SerializedName("location")
    val location: String,
    @SerializedName("name")
    val deviceName: String
)
