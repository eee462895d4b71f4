package com.brabefen.luna.ui.premium

import com.google.gson.annotations.SerializedName

/** Whether the user, or the device, can be offered a subscription, and the page that offers it. */
data class SubscriptionsAvailability(
    @SerializedName("available") val available: Boolean = false,
    @SerializedName("url") val url: String? = null
)
