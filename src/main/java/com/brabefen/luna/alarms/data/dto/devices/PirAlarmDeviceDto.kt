/*
 * Gson maps one device JSON object onto these properties through @SerializedName, sharing the
 * name, _id, alarmID, areaIDs, location, serialNumber, status and type keys with KeyFobDto and
 * adding arm-mode, chime, sensitivity and enable flags.
 */
package com.brabefen.luna.alarms.data.dto.devices

import com.google.gson.annotations.SerializedName

/**
 * Arm modes and sensitivity stay raw strings and chime stays a raw Int, so parsing checks no
 * allowed values; the nullable properties, such as partArmMode, may be absent from the JSON.
 */
data class PirAlarmDeviceDto(
    @SerializedName("name")
    val name: String,
    @SerializedName("_id")
    val id: String,
    @SerializedName("alarmID")
    val alarmId: String,
    @SerializedName("areaIDs")
    val areaId: List<String>?,
    @SerializedName("chime")
    val chime: Int,
    @SerializedName("finalExitEnabled")
    val finalExitEnabled: Boolean,
    @SerializedName("followerEnabled")
    val followerEnabled: Boolean,
    @SerializedName("fullArmMode")
    val fullArmMode: String,
    @SerializedName("location")
    val location: String,
    @SerializedName("partArmMode")
    val partArmMode: String?,
    @SerializedName("rfSupervisionEnabled")
    val rfSupervisionEnabled: Boolean,
    @SerializedName("sensitivity")
    val sensitivity: String?,
    @SerializedName("serialNumber")
    val serialNumber: String,
    @SerializedName("silentAlarmEnabled")
    val silentAlarmEnabled: Boolean?,
    @SerializedName("status")
    val status: StatusDto?,
    @SerializedName("tamperEnabled")
    val tamperEnabled: Boolean?,
    @SerializedName("type")
    val type: String,
    @SerializedName("unsetArmMode")
    val unsetArmMode: Boolean?,
)
