/*
 * Gson wrapper that puts a list of device entries under the JSON key "devices".
 */
package com.brabefen.luna.ui.settings.dualLock.model

import com.google.gson.annotations.SerializedName

data class DevicesSetInput(
    @SerializedName(value = "devices") val devices: List<DeviceDetailSetInput>
)
