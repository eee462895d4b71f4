package com.brabefen.luna.model.policies

import com.google.gson.annotations.SerializedName

/**
 * What the lock's owner requires before sensitive actions (device authentication to see codes or to operate remotely),
 * the latch time, whether entry codes are managed in the app (false: by an outside system) and the motion-detection
 * event trigger time of the lock's camera (seconds, -1 for off), and which tamper notifications (door forced open,
 * too many unlock attempts) the owner gets.
 */
data class LockPolicyResponse(
    @SerializedName("hideEntryCodes") val hideEntryCodes: Boolean = false,
    @SerializedName("secureRemoteAccess") val secureRemoteAccess: Boolean = false,
    /** Seconds the lock stays unlatched, when the owner set it. */
    @SerializedName("latchTime") val latchTime: Int? = null,
    @SerializedName("entryCodeManagementEnabled") val entryCodeManagementEnabled: Boolean? = null,
    @SerializedName("motionDetectionEventTriggerTime") val motionDetectionEventTriggerTime: Int? = null,
    @SerializedName("tamperDoorForcedOpen") val tamperDoorForcedOpen: Boolean? = null,
    @SerializedName("tamperTooManyUnlockAttempts") val tamperTooManyUnlockAttempts: Boolean? = null
)
