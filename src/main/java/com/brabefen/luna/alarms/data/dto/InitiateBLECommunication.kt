package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

/**
 * First step of the hub's online BLE handshake: the two random numbers go to the server, which
 * answers with the packet to hand to the hub.
 */
data class InitiateBLECommunicationRequest(
    @SerializedName("rand1") val rand1: Int,
    @SerializedName("rand2") val rand2: Int,
)

data class InitiateBLECommunicationResponse(
    @SerializedName("packet") val packet: String,
)
