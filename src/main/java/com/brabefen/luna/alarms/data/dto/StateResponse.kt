/*
 * Gson-mapped device status flags for being online, having a fault, low battery and an open tamper
 * contact.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so missing JSON keys read as online and fault-free.
 */
data class StateResponse(
    @SerializedName("online")
    val online: Boolean = true,
    @SerializedName("fault")
    val fault: Boolean = false,
    @SerializedName("lowBattery")
    val lowBattery: Boolean = false,
    @SerializedName("tamperOpen")
    val tamperOpen: Boolean = false,
)
