package com.brabefen.luna.model.settings.lock

import com.google.gson.annotations.SerializedName

/** A user's settings for a lock, as the cloud answers them; a setting it does not hold is null. */
data class LockUserSettingsResponse(
    @SerializedName("settings")
    val settings: Settings
) {
    data class Settings(
        @SerializedName("motionAlert")
        val motionAlert: LockUserSettingsState? = null,
        @SerializedName("multiPointLockingNotification")
        val multiPointLockingNotification: LockUserSettingsState? = null
    )
}
