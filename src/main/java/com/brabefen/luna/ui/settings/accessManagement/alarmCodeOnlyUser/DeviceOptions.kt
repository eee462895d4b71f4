package com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser

import com.google.gson.annotations.SerializedName

/**
 * Gson ignores Kotlin nullability, so a missing "pin" key still yields null here.
 */
data class DeviceOptions(
    @SerializedName("areaArm") val areaArm: List<String>,
    @SerializedName("areaDisarm") val areaDisarm: List<String>,
    @SerializedName("keyfobID") val keyFobId: String?,
    @SerializedName("pin") val pin: String,
    @SerializedName("schedule") val schedule: String?,
    @SerializedName("accessTimes") val accessTimes: String?,
    @SerializedName("accessType") val accessType: String?,
    @SerializedName("accessRecurrence") val accessRecurrence: String?,
)
