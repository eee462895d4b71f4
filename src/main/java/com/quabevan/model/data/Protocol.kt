/*
 * Lists the channel protocols; Gson maps each one by its exact constant name.
 */
package com.quabevan.model.data

enum class Protocol {
    PUBNUB,
    MQTT
}
