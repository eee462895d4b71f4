/*
 * Gson-mapped body for adding a scheduled lock action: an action type plus its timing data.
 */
package com.brabefen.luna.ui.settings.scheduledLockUnLock.model

import com.google.gson.annotations.SerializedName

data class AddScheduledLockActionRequest(
    @SerializedName("action")
    val action: ActionType,
    @SerializedName("data")
    val data: ScheduledActionData
)
