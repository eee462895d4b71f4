@file:JvmName("BleCommandContextKt")

package com.quabevan.base.device.communication.connection.ble

import com.quabevan.base.device.communication.command.core.CommandProtocol

/**
 * Read from the host on each access, never cached.
 */
internal val BleCommandContext.deviceProtocol get() = host.commandProtocol

/**
 * Runs block only for the keypad protocol and does nothing otherwise. ifBrabeFenLock works the
 * same way.
 */
internal inline fun BleCommandContext.ifBrabeFenKeypad(block: BleCommandContext.() -> Unit) {
    if (CommandProtocol.BRABEFEN_KEYPAD == deviceProtocol) block()
}

internal inline fun BleCommandContext.ifBrabeFenLock(block: BleCommandContext.() -> Unit) {
    if (CommandProtocol.BRABEFEN_LOCK == deviceProtocol) block()
}
