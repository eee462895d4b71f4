/*
 * Gson fills scheduledActionID, houseID and a nullable name here, while plan stays a raw
 * JsonObject rather than a typed plan.
 */
package com.brabefen.luna.alarms_cameras_common.schedules.dto

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class ScheduledAlarmCameraActionResponse(
    @SerializedName("scheduledActionID")
    val scheduledActionID: String,

    @SerializedName("houseID")
    val houseID: String,

    @SerializedName("plan")
    val plan: JsonObject,

    @SerializedName("name")
    val name: String?
)
