/*
 * Gson-mapped banner message, pairing its text with the resource ID, resource type and event from
 * the JSON.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class DynamicMessageBody(
    @SerializedName("resourceID") val resourceId: String,
    @SerializedName("event") val event: String,
    @SerializedName("resourceType") val resourceType: String,
    @SerializedName("message") val message: String
)
