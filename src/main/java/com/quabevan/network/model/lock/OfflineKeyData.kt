/*
 * Carries one offline key record mapped by Gson; userId reads the JSON key "UserID", and absent
 * keys stay null.
 */
package com.quabevan.network.model.lock

import com.google.gson.annotations.SerializedName

data class OfflineKeyData(
    @SerializedName("UserID")
    val userId: String?,
    @SerializedName("slot")
    val slot: Int?,
    @SerializedName("key")
    val key: String?,
    @SerializedName("created")
    val created: String?,
    @SerializedName("loaded")
    val loaded: String?
)
