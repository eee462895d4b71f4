/*
 * Holds one scheduledActionID string, keyed identically for both Gson and kotlinx.serialization.
 */
package com.brabefen.luna.alarms_cameras_common.schedules.dto

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class ScheduledActionCreatedResponse(
    @SerializedName("scheduledActionID")
    val scheduledActionID: String
)
