/*
 * Gson-mapped location and device count; callers may omit the count, giving zero.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class DeviceLocation(
    @SerializedName("location") val location: String,
    @SerializedName("nbDevices") val numberOfDevices: Int = 0
)
