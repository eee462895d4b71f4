/*
 * Gson maps one key fob JSON object onto these properties through @SerializedName keys, e.g. "_id"
 * into id and "areaIDs" into deviceAreaId.
 */
package com.brabefen.luna.alarms.data.dto.devices

import com.google.gson.annotations.SerializedName

/**
 * Only four properties are nullable, but Gson fills all of them by reflection without Kotlin's
 * null checks, so a missing key can leave a non-null property null.
 */
data class KeyFobDto(
    @SerializedName("name")
    val name: String,
    @SerializedName("_id")
    val id: String,
    @SerializedName("alarmID")
    val alarmId: String,
    @SerializedName("areaIDs")
    val deviceAreaId: List<String>?,
    @SerializedName("location")
    val location: String,
    @SerializedName("serialNumber")
    val serialNumber: String,
    @SerializedName("status")
    val status: StatusDto?,
    @SerializedName("type")
    val type: String,
    @SerializedName("userID")
    val userId: String?,
    @SerializedName("stickToAllAreas")
    val stickToAllAreas: Boolean?,
)
