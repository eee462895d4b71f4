package com.quabevan.ble2.proto

/** Door position as the lock's door sensor reports it in its status messages. */
enum class DoorState {
    UNKNOWN,
    INIT,
    OPEN,
    CLOSED,
    AJAR,
}
