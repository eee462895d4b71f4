/*
 * One alarm credential held by a user, mapped from JSON by Gson.
 */
package com.quabevan.model.data.manageduser

import com.google.gson.annotations.SerializedName

/**
 * keyFobId reads the JSON key keyFobID.
 */
data class UserAccessibleAlarmCredentials(
    @SerializedName("type")
    val type: String,
    @SerializedName("pincode")
    val pincode: String,
    @SerializedName("pin")
    val pin: String,
    @SerializedName("keyFobID")
    val keyFobId: String
)
