package com.brabefen.luna.model.settings.lock

import com.google.gson.annotations.SerializedName

/** One on/off setting of a user for a lock, as the cloud keeps it. */
data class LockUserSettingsState(
    @SerializedName("state")
    val state: Boolean
)
