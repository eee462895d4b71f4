/*
 * Contract for acknowledgements: a command name plus an index that defaults to 0.
 */
package com.quabevan.base.device.communication.notification.core

interface CommandAcknowledgement {
    val command: String
    val index: Int
        get() = 0
}
