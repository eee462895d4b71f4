/*
 * Holds one break-in sensor record read from JSON by Gson. Each property is bound to its JSON key
 * by @SerializedName. It uses the same StatusDto type as the keypad record.
 */
package com.brabefen.luna.alarms.data.dto.devices

import com.google.gson.annotations.SerializedName

/**
 * The JSON list "areaIDs" lands in areaId, which is declared nullable, so no list is guaranteed.
 * updatedAt stays an unparsed String. fullArmMode and partArmMode are Strings, but unsetArmMode is
 * a Boolean. chime and sensitivity are plain Ints with no range checked here.
 */
data class BreakInSensorDto(
    @SerializedName("name") val name: String,
    @SerializedName("_id") val id: String,
    @SerializedName("updatedAt") val updatedAt: String?,
    @SerializedName("alarmID") val alarmId: String,
    @SerializedName("areaIDs") val areaId: List<String>?,
    @SerializedName("chime") val chime: Int,
    @SerializedName("exitZone") val exitZone: Boolean,
    @SerializedName("finalExitEnabled") val finalExitEnabled: Boolean,
    @SerializedName("followerEnabled") val followerEnabled: Boolean,
    @SerializedName("fullArmMode") val fullArmMode: String,
    @SerializedName("location") val location: String,
    @SerializedName("partArmMode") val partArmMode: String?,
    @SerializedName("reedEnabled") val reedEnabled: Boolean?,
    @SerializedName("rfSupervisionEnabled") val rfSupervisionEnabled: Boolean,
    @SerializedName("sensitivity") val sensitivity: Int,
    @SerializedName("serialNumber") val serialNumber: String,
    @SerializedName("silentAlarmEnabled") val silentAlarmEnabled: Boolean?,
    @SerializedName("status") val status: StatusDto?,
    @SerializedName("tamperEnabled") val tamperEnabled: Boolean?,
    @SerializedName("type") val type: String,
    @SerializedName("unsetArmMode") val unsetArmMode: Boolean?
)
