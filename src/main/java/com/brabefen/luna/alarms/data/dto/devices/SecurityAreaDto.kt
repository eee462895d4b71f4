/*
 * Holds one security area as Gson reads it from JSON, with each SerializedName mapping a JSON key
 * such as "_id" or "fullsetEntryDelay" onto a Kotlin property. The nested class holds each element
 * of the "devices" array.
 */
package com.brabefen.luna.alarms.data.dto.devices

import com.brabefen.luna.alarms.model.AreaId
import com.google.gson.annotations.SerializedName

/**
 * The delay, sound, arm state and device fields are nullable, so a key absent from the JSON leaves
 * them null. The hubFirmwareAreaId field is typed AreaId rather than String.
 */
data class SecurityAreaDto(
    @SerializedName("alarmID") val alarmId: String,
    @SerializedName("_id") val areaId: String,
    @SerializedName("hubFirmwareAreaID") val hubFirmwareAreaId: AreaId,
    @SerializedName("name") val name: String,
    @SerializedName("fullsetEntryDelay") val fullSetEntryDelay: Int?,
    @SerializedName("partsetEntryDelay") val partSetEntryDelay: Int?,
    @SerializedName("fullsetExitDelay") val fullSetExitDelay: Int?,
    @SerializedName("partsetExitDelay") val partSetExitDelay: Int?,
    @SerializedName("fullsetExitDelaySound") val fullSetExitDelaySound: String?,
    @SerializedName("partsetExitDelaySound") val partSetExitDelaySound: String?,

    @SerializedName("fullsetEntryDelaySound") val fullSetEntryDelaySound: String?,
    @SerializedName("partsetEntryDelaySound") val partSetEntryDelaySound: String?,

    @SerializedName("fullsetConfirmationSound") val fullSetConfirmationSound: String?,
    @SerializedName("partsetConfirmationSound") val partSetConfirmationSound: String?,
    @SerializedName("unsetConfirmationSound") val unsetConfirmationSound: String?,

    @SerializedName("armState") val armState: String?,
    @SerializedName("devices") val devices: List<AlarmAreaDevice>?,
) {
    /**
     * One entry of the area's "devices" array, mapping its "type" and "_id" keys.
     */
    data class AlarmAreaDevice(
        @SerializedName("type") val alarmDeviceType: String,
        @SerializedName("_id") val id: String,
    )
}
