/*
 * Request body for creating an alarm hub; the JSON keys write ID in capitals, unlike the Kotlin
 * property names.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class CreateAlarmHubRequest(
		@SerializedName("alarmIDs") val alarmIds: List<String>,
		@SerializedName("houseID") val houseId: String,
		@SerializedName("location") val location: String,
		@SerializedName("serialNumber") val serialNumber: String,
		@SerializedName("timeZone") val timeZone: String
)
