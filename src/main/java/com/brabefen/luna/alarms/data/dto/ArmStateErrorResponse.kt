/*
 * Gson-mapped arm-state error with a code, a message and a list of inhibit errors.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class ArmStateErrorResponse(
		@SerializedName("code") val code: String,
		@SerializedName("message") val message: String,
		@SerializedName("inhibitErrors") val inhibitErrors: List<InhibitErrors>
)
