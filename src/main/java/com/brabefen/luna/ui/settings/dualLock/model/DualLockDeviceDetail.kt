/*
 * Gson maps a device record: deviceType is read as a DualLockDeviceType rather than a string, and
 * the boolean comes from the key "isPrimaryDevice".
 */
package com.brabefen.luna.ui.settings.dualLock.model

import com.google.gson.annotations.SerializedName

data class DualLockDeviceDetail(
    @SerializedName("deviceId") var deviceId: String,
    @SerializedName("deviceType") var deviceType: DualLockDeviceType,
    @SerializedName("isPrimaryDevice") var isPrimaryDevice: Boolean
)
