/*
 * Response holding one packet string under the JSON key "packet".
 */
package com.quabevan.network.model

import com.google.gson.annotations.SerializedName

data class InitiateBLECommunicationResponse(
    @SerializedName("packet")
    val packet: String,
)
