/*
 * Translates the BLE protocol's door state into the model DoorState, with each protocol constant
 * mapped to the entry of the same meaning.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.ble2.proto.DoorState as ProtoDoorState

/**
 * A when expression with no else branch must be exhaustive, so any new protocol constant needs its
 * own branch here.
 */
internal fun ProtoDoorState.convert() = when (this) {
    ProtoDoorState.INIT -> com.quabevan.base.device.communication.model.DoorState.Init
    ProtoDoorState.OPEN -> com.quabevan.base.device.communication.model.DoorState.Open
    ProtoDoorState.CLOSED -> com.quabevan.base.device.communication.model.DoorState.Closed
    ProtoDoorState.AJAR -> com.quabevan.base.device.communication.model.DoorState.Ajar
    ProtoDoorState.UNKNOWN -> com.quabevan.base.device.communication.model.DoorState.Unknown
}
