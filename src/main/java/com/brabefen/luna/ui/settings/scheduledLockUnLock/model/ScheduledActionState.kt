package com.brabefen.luna.ui.settings.scheduledLockUnLock.model

import com.google.gson.annotations.SerializedName

/** Whether the lock has confirmed a scheduled action the server holds. */
enum class ScheduledActionState {
    @SerializedName("pending")
    PENDING,

    @SerializedName("confirmed")
    CONFIRMED
}
