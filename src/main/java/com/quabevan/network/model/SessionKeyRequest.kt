/*
 * Holds one string that Gson maps to the JSON key deviceBleResponse.
 */
package com.quabevan.network.model

import com.google.gson.annotations.SerializedName

data class SessionKeyRequest(
    @SerializedName("deviceBleResponse")
    val deviceBleResponse: String
)
