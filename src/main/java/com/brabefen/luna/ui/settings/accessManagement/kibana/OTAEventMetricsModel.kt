/*
 * Holds the fields of an over-the-air firmware update event. The @SerializedName annotations set
 * the snake_case keys Gson uses when it serializes or parses this class.
 */
package com.brabefen.luna.ui.settings.accessManagement.kibana

import com.google.gson.annotations.SerializedName

/**
 * failureMessage defaults to an empty string when a caller omits it.
 */
data class OTAEventMetricsModel(
    @SerializedName("device_type") val deviceType: String,
    @SerializedName("lock_type") val lockType: Int,
    @SerializedName("lock_id") val lockId: String,
    @SerializedName("user_id") val userId: String,
    @SerializedName("chip") val chip: String,
    @SerializedName("current_FW_version") val currentFwVersion: String,
    @SerializedName("target_FW_version") val targetFwVersion: String,
    @SerializedName("event") val event: String,
    @SerializedName("cost_time") val costTime: Long,
    @SerializedName("ota_result") val result: String,
    @SerializedName("failure_message") val failureMessage: String = ""
)
