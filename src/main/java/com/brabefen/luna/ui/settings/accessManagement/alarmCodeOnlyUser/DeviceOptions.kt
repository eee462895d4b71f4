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
) {
    /**
     * The options of a code-only invite: the code is the pin, a recurring rule goes in schedule and
     * a temporary one's bounds in accessTimes, under the schedule type.
     */
    constructor(
        areaArm: List<String>,
        areaDisarm: List<String>,
        disarmDuress: List<String>?,
        alarmCode: String,
        rrule: String?,
        rdate: String?,
        scheduleType: String,
        timeZone: String?,
    ) : this(
        areaArm = areaArm, areaDisarm = areaDisarm, keyFobId = null, pin = alarmCode,
        schedule = rrule, accessTimes = rdate, accessType = scheduleType, accessRecurrence = null,
    )
}
