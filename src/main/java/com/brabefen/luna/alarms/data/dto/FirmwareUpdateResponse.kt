/*
 * Gson-mapped reply telling whether firmware updates are available, with a list of UpdateDetails
 * entries.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class FirmwareUpdateResponse(
    @SerializedName("updatesAvailable") val updatesAvailable: Boolean,
    @SerializedName("updateDetails") val updateDetails: List<UpdateDetails>
)
