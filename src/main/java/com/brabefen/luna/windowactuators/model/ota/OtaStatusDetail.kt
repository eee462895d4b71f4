package com.brabefen.luna.windowactuators.model.ota

import com.google.gson.annotations.SerializedName

/**
 * OTA status of one device. A device has one chip, or multiple chips when multiple is above 1;
 * its update succeeded only when every chip reports SUCCESS.
 */
data class OtaStatusDetail(
    @SerializedName("deviceName") val deviceName: String = "",
    @SerializedName("multiple") var multiple: Int? = null,
    @SerializedName("chips") var chips: List<Chip>? = null
) {
    data class Chip(
        @SerializedName("status") val status: OtaComponentStatus? = null
    )
}
