package com.brabefen.luna.ui.settings.dualLock.model

import com.google.gson.annotations.SerializedName

/** Type of a device in a dual-lock group; value is the text sent to the server. */
enum class DualLockDeviceType(val value: String) {
    @SerializedName("lock")
    LOCK("lock")
}
