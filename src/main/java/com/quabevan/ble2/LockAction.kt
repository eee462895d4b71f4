package com.quabevan.ble2

/** An operation sent to a lock over BLE, also logged to the server. */
enum class LockAction {
    LOCK,
    UNLOCK,
    UNLATCH,
}
