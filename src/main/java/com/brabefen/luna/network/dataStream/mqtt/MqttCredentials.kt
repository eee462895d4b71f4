package com.brabefen.luna.network.dataStream.mqtt

import com.google.gson.annotations.SerializedName

/** The broker account of the signed-in user. */
data class MqttCredentials(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String
)
