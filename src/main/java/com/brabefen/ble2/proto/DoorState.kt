package com.brabefen.ble2.proto

/** Door position as the lock's door sensor reports it. */
enum class DoorState {
    UNKNOWN,
    INIT,
    OPEN,
    CLOSED,
    AJAR,
}
