/*
 * Holds one keypad device record read from JSON by Gson. Each property is bound to a JSON key by
 * @SerializedName, not by its Kotlin name.
 */
package com.brabefen.luna.alarms.data.dto.devices

import com.google.gson.annotations.SerializedName

/**
 * Keys "_id" and "alarmID" map to id and alarmId. Only status, tamperEnabled and
 * proximityWakeupEnabled are nullable.
 */
data class AlarmKeypadDto(
    @SerializedName("name") val name: String,
    @SerializedName("_id") val id: String,
    @SerializedName("alarmID") val alarmId: String,
    @SerializedName("location") val location: String,
    @SerializedName("proximityWakeupEnabled") val proximityWakeupEnabled: Boolean?,
    @SerializedName("rfSupervisionEnabled") val rfSupervisionEnabled: Boolean,
    @SerializedName("serialNumber") val serialNumber: String,
    @SerializedName("status") val status: StatusDto?,
    @SerializedName("tamperEnabled") val tamperEnabled: Boolean?,
    @SerializedName("type") val type: String
)
