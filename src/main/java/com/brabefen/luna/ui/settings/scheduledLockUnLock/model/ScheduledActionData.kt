/*
 * Gson-mapped timing payload; the property timeMinutes maps to the JSON key "time".
 */
package com.brabefen.luna.ui.settings.scheduledLockUnLock.model

import com.google.gson.annotations.SerializedName

data class ScheduledActionData(
    @SerializedName("time")
    val timeMinutes: Long,
    @SerializedName("recurrence")
    val recurrence: List<String>
)
