/*
 * Gson model that pairs an optional user ID, serialized as user_id, with an event name.
 */
package com.brabefen.luna.analytics

import com.google.gson.annotations.SerializedName

data class UpgradeEventMetricsModel (
    @SerializedName("user_id")
    val userId: String?,
    @SerializedName("event")
    val event: String,
)
