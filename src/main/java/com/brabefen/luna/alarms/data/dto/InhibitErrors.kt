package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

/**
 * One device that keeps the hub from arming, with the server's reason code.
 */
data class InhibitErrors(
    @SerializedName("id") val id: String,
    @SerializedName("code") val code: String,
)
