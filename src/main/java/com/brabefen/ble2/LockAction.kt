package com.brabefen.ble2

/** An operation the app asks a lock to perform. */
enum class LockAction {
    LOCK,
    UNLOCK,
    UNLATCH,
    SECURE,
    CALIBRATE,
}
