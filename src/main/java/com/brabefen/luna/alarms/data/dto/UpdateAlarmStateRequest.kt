/*
 * Gson request body listing alarm area IDs plus optional devices to inhibit.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class UpdateAlarmStateRequest(
    @SerializedName("areaIDs")
    val areaIds: List<String>,
    @SerializedName("inhibitDevices")
    val inhibitDevices: List<String>?,
)
