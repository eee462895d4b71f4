package com.brabefen.luna.model.capability

import com.google.gson.annotations.SerializedName

/** The operating modes a lock can be put in. */
enum class HostLockOpModes {
    @SerializedName("normal")
    NORMAL,
    @SerializedName("vacation")
    VACATION,
    @SerializedName("privacy")
    PRIVACY
}
