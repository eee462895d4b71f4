/*
 * Holds three mutable dual-lock switches, each stored in JSON under its own property name.
 */
package com.brabefen.luna.ui.settings.dualLock.model

import com.google.gson.annotations.SerializedName

data class DualLockSetting(
    @SerializedName("unLockTogether")
    var unLockTogether: Boolean,
    @SerializedName("lockTogether")
    var lockTogether: Boolean,
    @SerializedName("secureLockTogether")
    var secureLockTogether: Boolean
)
