/*
 * Gson maps a device entry with deviceId and deviceType, both as plain strings.
 */
package com.brabefen.luna.ui.settings.dualLock.model

import com.google.gson.annotations.SerializedName

data class DeviceDetailSetInput(
    @SerializedName("deviceId") var deviceId: String,
    @SerializedName("deviceType") var deviceType: String,
)
