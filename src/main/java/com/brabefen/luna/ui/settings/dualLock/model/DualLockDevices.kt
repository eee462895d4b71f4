/*
 * Gson wrapper that holds the device records found under the JSON key "devices".
 */
package com.brabefen.luna.ui.settings.dualLock.model

import com.google.gson.annotations.SerializedName

data class DualLockDevices(
    @SerializedName(value = "devices") val devices: List<DualLockDeviceDetail>
)
