/*
 * Gson-mapped alarm reason with an id, the reason text and nullable details.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class AlarmReason(
		@SerializedName("id") val id: String,
		@SerializedName("reason") val reason: String,
		@SerializedName("details") val details: String? = null
)
