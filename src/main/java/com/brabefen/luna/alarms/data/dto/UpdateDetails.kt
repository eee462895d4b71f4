/*
 * Gson-mapped details of one device: its ID, type, name, location and serial number.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

/**
 * The JSON key deviceID maps to the camel-case property deviceId.
 */
data class UpdateDetails(
    @SerializedName("deviceID")
    val deviceId: String,
    @SerializedName("deviceType")
    val deviceType: String,
    @SerializedName("deviceName")
    val deviceName: String,
    @SerializedName("location")
    val location: String,
    @SerializedName("serialNumber")
    val serialNumber: String
)
