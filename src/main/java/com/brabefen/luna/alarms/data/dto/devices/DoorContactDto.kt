/*
 * Holds one door contact device record decoded from JSON by Gson; it shares ButtonDto's core keys
 * (IDs, location, serial number, status) and adds arming and follower settings.
 */
package com.brabefen.luna.alarms.data.dto.devices

import com.google.gson.annotations.SerializedName

/**
 * The areaIDs list lands in areaId here but in deviceAreaId in ButtonDto, so code handling both
 * must use each name; fullArmMode and partArmMode are strings while unsetArmMode is a Boolean, and
 * all three are nullable.
 */
data class DoorContactDto(
    @SerializedName("name")
    val name: String,
    @SerializedName("_id")
    val id: String,
    @SerializedName("updatedAt")
    val updatedAt: String?,
    @SerializedName("alarmID")
    val alarmId: String,
    @SerializedName("areaIDs")
    val areaId: List<String>?,
    @SerializedName("chime")
    val chime: Int?,
    @SerializedName("finalExitEnabled")
    val finalExitEnabled: Boolean?,
    @SerializedName("followerEnabled")
    val followerEnabled: Boolean?,
    @SerializedName("fullArmMode")
    val fullArmMode: String?,
    @SerializedName("location")
    val location: String,
    @SerializedName("partArmMode")
    val partArmMode: String?,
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
    @SerializedName("type")
    val type: String,
    @SerializedName("unsetArmMode")
    val unsetArmMode: Boolean?
)
