package com.brabefen.ble2

/** The session security of a Bluetooth link to a lock. */
class BrabeFenEncryption private constructor() {

    /** What a session may change on the lock; Admin comes with an online handshake. */
    enum class PermissionLevel {
        Admin,
    }
}
