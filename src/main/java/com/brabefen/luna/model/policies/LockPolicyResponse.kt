package com.brabefen.luna.model.policies

import com.google.gson.annotations.SerializedName

/** What the lock's owner requires before sensitive actions (device authentication to see codes or to operate remotely), and the latch time. */
data class LockPolicyResponse(
    @SerializedName("hideEntryCodes") val hideEntryCodes: Boolean = false,
    @SerializedName("secureRemoteAccess") val secureRemoteAccess: Boolean = false,
    /** Seconds the lock stays unlatched, when the owner set it. */
    @SerializedName("latchTime") val latchTime: Int? = null
)
