/*
 * Holds one device's state from JSON: its id plus contact, tamper, fault, battery and temperature
 * readings.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

/**
 * Only online is nullable, so an absent online state stays distinct from false.
 */
data class ResourceDeviceResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("online")
    val online: Boolean?,
    @SerializedName("contactOpen")
    val contactOpen: Boolean,
    @SerializedName("tamperOpen")
    val tamperOpen: Boolean,
    @SerializedName("fault")
    val fault: Boolean,
    @SerializedName("lowBattery")
    val lowBattery: Boolean,
    @SerializedName("temperature")
    val temperature: Int
)
