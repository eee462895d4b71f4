package com.brabefen.luna.model.policies

import com.google.gson.annotations.SerializedName

/** The policy settings to change; the ones left null are not sent and stay as they are. */
data class UpdateLockPolicyRequest(
    /** Seconds the lock stays unlatched. */
    @SerializedName("latchTime") val latchTime: Int? = null
)
