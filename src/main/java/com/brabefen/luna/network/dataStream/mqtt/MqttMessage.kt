package com.brabefen.luna.network.dataStream.mqtt

/** A message that arrived on an MQTT topic; [channel] is the topic, [payload] the text it carried. */
class MqttMessage(val channel: String, val payload: String) {
    constructor(topic: String, message: org.eclipse.paho.client.mqttv3.MqttMessage) :
        this(topic, String(message.payload, Charsets.UTF_8))
}
