package com.brabefen.luna.model.settings.user

import com.google.gson.annotations.SerializedName

/** Which of a lock's notifications reach the user, as the server names the choice. */
data class LockNotificationType(
    @SerializedName("notificationType") val type: String
)
