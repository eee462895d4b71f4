package com.brabefen.luna.analytics.screen

import com.google.gson.annotations.SerializedName

/**
 * Model
 * */
data class ScreenAnalyticModel (
    @SerializedName("event")
    val event: String,
    @SerializedName("userID")
    val userId: String? = null,
    @SerializedName("duration")
    val duration: Float? = null,
    @SerializedName("status")
    val status: Boolean? = null,
)
