/*
 * Maps each peripheral type to its command protocol through an exhaustive when, exposed as the
 * commandProtocol property; both members are internal and marked visible for testing.
 */
@file:JvmName("PeripheralTypeKt")

package com.quabevan.base.device.model

import androidx.annotation.VisibleForTesting
import com.quabevan.base.device.communication.command.core.CommandProtocol

@VisibleForTesting
internal val PeripheralType.commandProtocol: CommandProtocol
    get() {
        return this.getCommandProtocolOrNull() ?: throw IllegalStateException("Can't determine command protocol")
    }

@VisibleForTesting
internal fun PeripheralType.getCommandProtocolOrNull(): CommandProtocol {
    return when(this) {
        // Only Keypad uses the keypad protocol; the lock, alarm hub and door position sensor types
        // all share the lock protocol.
        PeripheralType.Lock -> CommandProtocol.BRABEFEN_LOCK
        PeripheralType.Keypad -> CommandProtocol.BRABEFEN_KEYPAD
        PeripheralType.AlarmHub -> CommandProtocol.BRABEFEN_LOCK
        PeripheralType.DoorPositionSensor -> CommandProtocol.BRABEFEN_LOCK
    }
}
