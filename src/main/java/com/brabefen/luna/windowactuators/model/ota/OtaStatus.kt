package com.brabefen.luna.windowactuators.model.ota

import com.google.gson.annotations.SerializedName

/** OTA status of every device of a window actuator system, as the cloud reports it. */
data class OtaStatus(
    @SerializedName("devicesOTAStatus") val devicesOTAStatus: List<OtaStatusDetail> = listOf()
)
