/*
 * Enumerates the lock's door states and routes both JSON parsing and the plain decode helper
 * through one deserializer that is given Unknown as its default.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.gson.SafeEnumDeserializer
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Enum representing the state of the door (lock).
 */
@JsonAdapter(DoorState.Deserializer::class)
enum class DoorState {
    /**
     * Each entry names a primary spelling plus a lower-case and a prefixed alternate.
     */
    @SerializedName(value = "Unknown", alternate = ["unknown", "kAugDoorState_Unknown"])
    Unknown,

    @SerializedName(value = "Init", alternate = ["init", "kAugDoorState_Init"])
    Init,

    @SerializedName(value = "Closed", alternate = ["closed", "kAugDoorState_Closed"])
    Closed,

    @SerializedName(value = "Ajar", alternate = ["ajar", "kAugDoorState_Ajar"])
    Ajar,

    @SerializedName(value = "Open", alternate = ["open", "kAugDoorState_Open"])
    Open;

    companion object {
        /**
         * Reuses the JSON deserializer, so raw strings and JSON go through the same decoding path.
         */
        fun decode(value: String) = Deserializer.decode(value)
    }

    object Deserializer : SafeEnumDeserializer<DoorState>(Unknown)
}
