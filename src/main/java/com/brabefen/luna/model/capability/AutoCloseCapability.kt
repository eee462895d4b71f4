package com.brabefen.luna.model.capability

import com.google.gson.annotations.SerializedName

/** How a lock can close by itself. */
enum class AutoCloseCapability {
    @SerializedName("timed")
    TIMED,

    @SerializedName("instant")
    INSTANT
}
