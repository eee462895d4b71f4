package com.brabefen.luna.cameras.settings.dto

import com.google.gson.annotations.SerializedName

/** The server's answer to a camera's firmware check: the version it runs and the one it can update to. */
data class CameraFirmware(
    @SerializedName("currentVersion") val currentVersion: String? = null,
    @SerializedName("availableVersion") val availableVersion: String? = null
)
