/*
 * Lists the auto-lock modes a lock supports, read by Gson from lowercase JSON strings.
 */
package com.quabevan.model.data.capabilities

import com.google.gson.annotations.SerializedName

enum class AutoLockCapability {
    @SerializedName("timed")
    TIMED,

    @SerializedName("instant")
    INSTANT,

    @SerializedName("scheduled")
    SCHEDULED,

    @SerializedName("enabled")
    ENABLED,

    @SerializedName("none")
    NONE
}
