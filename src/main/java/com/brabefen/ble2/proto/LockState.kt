package com.brabefen.ble2.proto

/** Bolt state as the lock reports it; [NoMasterCode] while the lock has no master code set. */
enum class LockState {
    UNKNOWN,
    Init,
    Locked,
    Locking,
    Unlatching,
    Unlocked,
    Unlocking,
    Calibrating,
    Unlatched,
    NoMasterCode,
}
