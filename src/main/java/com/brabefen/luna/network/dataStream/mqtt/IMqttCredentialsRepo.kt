package com.brabefen.luna.network.dataStream.mqtt

/** Fetches the broker account; throws PubSubException when the server refuses. */
fun interface IMqttCredentialsRepo {
    fun getMqttCredentials(): MqttCredentials
}
