/*
 * Defines the door sensor's detection modes, each keyed by an integer code, and the JSON adapter
 * that turns such codes into an entry.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.gson.IntValueDeserializer
import com.google.gson.annotations.JsonAdapter

/**
 * Defines how sensor of ADC detects door open/close
 */
@JsonAdapter(DoorPositionSensorMode.Deserializer::class)
enum class DoorPositionSensorMode(internal val code: Int) {
    None(0), Magnet(1), Tilt(2), Unknown(-1);

    /**
     * Built from a map of every entry keyed by its code, with Unknown passed as the default entry.
     */
    object Deserializer : IntValueDeserializer<DoorPositionSensorMode>(
        DoorPositionSensorMode.entries.associateBy { it.code },
        DoorPositionSensorMode.Unknown,
    )
}
