/*
 * Names the two handshake kinds, Online and Offline, as plain enum constants.
 */
package com.quabevan.base.device.communication.model

enum class HandshakeType {
    Online,
    Offline
}
