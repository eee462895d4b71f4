package com.brabefen.ble2.connection

/** The lock service's two characteristic pairs a command goes out on: ordinary commands, and the handshake's. */
enum class TransmitChannel {
    COMMAND_CHANNEL,
    SECURITY_CHANNEL,
}
