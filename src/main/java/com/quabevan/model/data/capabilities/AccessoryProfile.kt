/*
 * Maps accessory profile strings in JSON onto enum constants through Gson's serialized names.
 */
package com.quabevan.model.data.capabilities

import com.google.gson.annotations.SerializedName

enum class AccessoryProfile {
    @SerializedName("lock")
    LOCK,

    @SerializedName("keypad")
    KEYPAD,

    /**
     * Gson also reads "bridge" as BRIDGE, but always writes "connect".
     */
    @SerializedName(value = "connect", alternate = ["bridge"])
    BRIDGE,

    @SerializedName("doorbell")
    DOORBELL,

    @SerializedName("camera")
    CAMERA
}
