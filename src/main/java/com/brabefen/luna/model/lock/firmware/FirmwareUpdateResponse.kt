package com.brabefen.luna.model.lock.firmware

import com.google.gson.annotations.SerializedName

/** The cloud's answer to a firmware check of a lock's remote device: the firmware state of each chip. */
data class FirmwareUpdateResponse(
    @SerializedName("firmwareUpdates") val firmwareUpdates: List<FirmwareUpdateInfo>? = null
)
