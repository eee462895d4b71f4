package com.quabevan.base.device.communication.command.core

/**
 * Specifies a protocol that is used in the command.
 */
enum class CommandProtocol {
    /**
     * Commands declare which of these they support per connection type through supportedProtocols.
     */
    BRABEFEN_LOCK,
    BRABEFEN_KEYPAD,
}
