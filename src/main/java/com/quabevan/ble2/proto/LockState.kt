package com.quabevan.ble2.proto

/** Bolt state as the lock reports it in its status messages. */
enum class LockState {
    UNKNOWN,
    Init,
    Locked,
    Locking,
    Unlatching,
    Unlocked,
    Unlocking,
    Calibrating,
    UnknownStaticPosition,
    Unlatched,
    Unrecognized,
}
