/*
 * Gson-mapped scheduled action as read back: its id, action type, state, owning lock id and timing
 * data.
 */
package com.brabefen.luna.ui.settings.scheduledLockUnLock.model

import com.google.gson.annotations.SerializedName

data class ScheduledLockUnLockAction(
    @SerializedName("_id")
    val scheduleId: String,
    @SerializedName("action")
    val action: ActionType,
    @SerializedName("state")
    val scheduledActionState: ScheduledActionState,
    @SerializedName("LockID")
    val lockId: String,
    @SerializedName("data")
    val data: ScheduledActionData
)
