/*
 * Gson-mapped update body with the same JSON shape as the add request, but data is exposed as
 * actionData.
 */
package com.brabefen.luna.ui.settings.scheduledLockUnLock.model

import com.google.gson.annotations.SerializedName

data class UpdateScheduledActionRequest(
    @SerializedName("action")
    val action: ActionType,
    @SerializedName("data")
    val actionData: ScheduledActionData
)
