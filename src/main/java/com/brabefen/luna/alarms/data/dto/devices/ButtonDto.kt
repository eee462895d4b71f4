/*
 * Describes one button device record decoded from JSON by Gson, where each property is bound to
 * its JSON key through @SerializedName instead of by its own name.
 */
package com.brabefen.luna.alarms.data.dto.devices

import com.google.gson.annotations.SerializedName

/**
 * Keys such as _id, alarmID and areaIDs fill id, alarmId and deviceAreaId; nullable properties may
 * be absent or null in the payload, and status holds a nested StatusDto object.
 */
data class ButtonDto(
    @SerializedName("name")
    val name: String,
    @SerializedName("_id")
    val id: String,
    @SerializedName("updatedAt")
    val updatedAt: String?,
    @SerializedName("alarmID")
    val alarmId: String,
    @SerializedName("areaIDs")
    val deviceAreaId: List<String>?,
    @SerializedName("chime")
    val chime: Int?,
    @SerializedName("location")
    val location: String,
    @SerializedName("panicAlarmEnabled")
    val panicAlarmEnabled: Boolean?,
    @SerializedName("rfSupervisionEnabled")
    val rfSupervisionEnabled: Boolean,
    @SerializedName("serialNumber")
    val serialNumber: String,
    @SerializedName("silentAlarmEnabled")
    val silentAlarmEnabled: Boolean?,
    @SerializedName("status")
    val status: StatusDto?,
    @SerializedName("tamperEnabled")
    val tamperEnabled: Boolean?,
    @SerializedName("timeForActivation")
    val timeForActivation: Int?,
    @SerializedName("type")
    val type: String
)
