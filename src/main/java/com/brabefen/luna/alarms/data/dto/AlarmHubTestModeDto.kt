/*
 * Gson-mapped body carrying one flag for an alarm hub's test mode.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class AlarmHubTestModeDto(@SerializedName("testModeEnabled") val testModeEnabled: Boolean)
