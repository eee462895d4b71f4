/*
 * Gson-mapped reply carrying a single flag read from the JSON "exists" field.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class DeviceSetupResponse(
    @SerializedName("exists") val exists: Boolean
)
