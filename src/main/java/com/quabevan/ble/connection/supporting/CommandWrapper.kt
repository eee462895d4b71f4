package com.quabevan.ble.connection.supporting

/**
 * Exposes a Command held inside another command, as ReSync does.
 */
interface CommandWrapper {
    val command: Command
}
