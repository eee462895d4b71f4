/*
 * Holds one string that Gson maps from the all-lowercase JSON key sessionkey.
 */
package com.quabevan.network.model

import com.google.gson.annotations.SerializedName

data class SessionKeyResponse(
    @SerializedName("sessionkey")
    val sessionKey: String
)
