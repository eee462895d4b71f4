package com.brabefen.luna.alarms_cameras_common.schedules.dto

import com.brabefen.luna.alarms_cameras_common.schedules.ScheduledAction
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * Readable by either kotlinx.serialization or Gson. For kotlinx, ScheduledAction.Plan must itself
 * be serializable, or this class will not compile.
 */
@Serializable
data class ScheduledActionRequest(

    /**
     * The house that the schedule action is for
     */
    @SerializedName("houseID")
    val houseID: String,

    /**
     * The name of the scheduled action
     */
    @SerializedName("name")
    val name: String,

    /**
     * The plan for the scheduled action
     */
    @SerializedName("plan")
    val plan: ScheduledAction.Plan
)
