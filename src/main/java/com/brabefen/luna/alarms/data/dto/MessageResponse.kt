/*
 * Gson reads the server's one-field reply, its message text, into MessageResponse.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class MessageResponse(
    @SerializedName("message") val message: String,
)
