/*
 * Carries one credential as a type string and value string parsed from JSON.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class RandomCredentialResponse(
    @SerializedName("type")
    val type: String,
    @SerializedName("value")
    val value: String
)
